/*
 * Base of the form items. The item's name is the only state kept. The class also declares flag and
 * alignment constants and sizing and linking hooks whose bodies do nothing or return 0.
 */
package app.graphics;

public abstract class Component {

    /**
     * Each FLAG_ constant holds the number in its name, so FLAG_48 equals FLAG_16 | FLAG_32; the
     * ALIGN_ constants likewise hold 0 to 2.
     */
    public static final int FLAG_0 = 0x0;
    public static final int FLAG_1 = 0x1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_3 = 3;
    public static final int FLAG_256 = 0x100;
    public static final int FLAG_512 = 0x200;
    public static final int FLAG_16 = 0x10;
    public static final int FLAG_32 = 0x20;
    public static final int FLAG_48 = 0x30;
    public static final int FLAG_1024 = 0x400;
    public static final int FLAG_2048 = 0x800;
    public static final int FLAG_4096 = 0x1000;
    public static final int FLAG_8192 = 0x2000;
    public static final int FLAG_16384 = 0x4000;
    public static final int ALIGN_0 = 0x0;
    public static final int ALIGN_1 = 0x1;
    public static final int ALIGN_2 = 2;

    /** The item's label. */
    private String name;

    public int getKind() {
        return 0;
    }

    public void setBorder(ItemAction border) {

    }

    public void setSource(MenuItem item) {
    }

    public void setTarget(MenuItem target) {
    }

    public void setParent(MenuItem menu) {
    }

    public void setSize(int width, int height) {
    }

    public int getPreferredWidth() {
        return 0;
    }

    public int getPreferredHeight() {
        return 0;
    }

    public int getMinimumWidth() {
        return 0;
    }

    public int getMinimumHeight() {
        return 0;
    }

    public void setPadding(int padding) {
    }

    /**
     * Spacer overrides this with an empty body, so a Spacer's name stays null.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void invalidate2() {

    }
}
