/*
 * Playback-rate control for a SoundPool stream: scaleBounds clamps the rate to the range 0 to
 * 200000, applies it to the wrapper's current stream as rate / 100000, and records it, which
 * getMinX then returns.
 */
package app.sound;

import app.ui.output.Layout;

public class RateControl implements Layout
{

    public RateControl(SoundPoolWrapper s, SoundPoolWrapper s1)
    {
        sound = null;
        owner = s;
        sound = s1;
    }

    @Override
    public int scaleBounds(int newRate)
    {
        // getMinY acts as the upper bound and getMaxX as the lower one: 250000 becomes 200000, and
        // 150000 plays at 1.5.
        if (newRate > getMinY())
            newRate = getMinY();
        if (newRate < getMaxX())
            newRate = getMaxX();

        float realRate = (float) newRate / 100000f;
        SoundPoolWrapper.soundPool.setRate(sound.streamId, realRate);
        sound.rate = newRate;
        return newRate;
    }

    @Override
    public int getMinX()
    {
        return (int)sound.rate;
    }

    @Override
    public int getMinY()
    {
        return 200000;
    }

    @Override
    public int getMaxX()
    {
        return 0;
    }
    final SoundPoolWrapper owner;
    SoundPoolWrapper sound;
}
