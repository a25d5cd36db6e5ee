package unnamed;

/** Stand-in for the ad SDK's event: a label. */
public class k {
    public final String label;

    public k(String label) {
        this.label = label;
    }
}
