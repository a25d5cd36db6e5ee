/*
 * Animated image layer: the image is cut into equal frames numbered row by row, a frame sequence
 * maps animation steps to frame numbers, and a current index into that sequence picks what paint
 * draws. setImage checks the sizes and resets the sequence to every frame in order;
 * setFrameSequence, setFrame, nextFrame and prevFrame then move through it. Collision tests
 * compare bounding rectangles only.
 */
package app.graphics2;

import app.graphics.Graphics;
import app.graphics.Image;

public class Sprite extends Layer
{
        public Sprite(Image image, int frameWidth, int frameHeight)
        {   
            setImage(image, frameWidth, frameHeight);
        }
        
        /**
         * Copies only the image and frame size; the copy starts with the default sequence, index 0
         * and transform 0.
         */
        public Sprite(Sprite sprite)
        {   
            this(sprite.image, sprite.getWidth(), sprite.getHeight());
        }
        
        public Sprite(Image image)
        {   
            this(image, image.getWidth(), image.getHeight());
        }

        public void setClip(int x, int y, int width, int height)
        {   
        }

        @Override
        public final void paint(Graphics g)
        {   
            int fw = getWidth();
            int fh = getHeight();
            int iw = image.getWidth()  / fw;
            int ih = image.getHeight() / fh;

            // The field frame indexes the sequence; nframe is the frame number in the image grid,
            // and iw is the number of frames per image row.
            int nframe = frameSequence[frame];

            if (nframe < iw)
            {
                g.drawImage(image,
                            nframe * fw, 0, fw, fh, transform, getX(), getY(), 0);
            }
            else
            {
                // Works from nframe + 1 to find the row and column, giving the same result as a
                // plain row-major split; the local frame here shadows the field. With iw 4, nframe
                // 6 gives 7 % 4 = 3, so column 2 and row 7 / 4 = 1; nframe 7 gives 8 % 4 = 0, so
                // the last column 3 and row 8 / 4 - 1 = 1.
                int frame = (nframe + 1) % iw;

                if (frame == 0)
                    g.drawImage(image,
                                (iw - 1) * fw, ((nframe + 1) / iw - 1) * fh, fw, fh, transform, getX(), getY(), 0);
                else
                {
                    g.drawImage(image, (frame - 1) * fw, ((nframe + 1) / iw) * fh, fw, fh, transform, getX(), getY(), 0);
                }
            }
        }
        
        public void setImage(Image image, int frameWidth, int frameHeight)
        {   
            if (image == null)
                throw new NullPointerException();
            
            this.image = image;

            if (frameWidth < 1 || frameHeight < 1)
                throw new IllegalArgumentException("invalid width or height ("
                                                    + frameWidth + "," + frameHeight + ")");

            if (image.getWidth() % frameWidth != 0)
                throw new IllegalArgumentException("Image width " + image.getWidth()
                                                    + " must be multiple of " + frameWidth);
            
            if (image.getHeight() % frameHeight != 0)
                throw new IllegalArgumentException("Image height " + image.getHeight()
                                                    + " must be multiple of " + frameHeight);

            width  = frameWidth;
            height = frameHeight;

            int fc = getFrameCount();

            // A 64 by 32 image with 16 by 16 frames has 4 * 2 = 8 frames, so the sequence becomes
            // 0 to 7 and any earlier custom sequence is discarded.
            frameSequence = new int[fc];
            
            for (int i = 0; i < frameSequence.length; i++)
            {
                frameSequence[i] = i;
            }
        }

        /**
         * pixelLevel is not read. Edges are compared with <=, so rectangles that only touch count
         * as colliding: one at x 0 with width 10 and one at x 10 collide.
         */
        public final boolean collidesWith(Sprite s, boolean pixelLevel)
        {
            return getX() <= s.getX() + s.getWidth()  &&
                   getY() <= s.getY() + s.getHeight() &&
                   s.getX() <= getX() + getWidth() &&
                   s.getY() <= getY() + getHeight();
        }

        public final boolean collidesWith(TiledLayer t, boolean pixelLevel)
        {
            return getX() <= t.getX() + t.getWidth()  &&
                   getY() <= t.getY() + t.getHeight() &&
                   t.getX() <= getX() + getWidth() &&
                   t.getY() <= getY() + getHeight();
        }

        public final boolean collidesWith(Image image, int x, int y, boolean pixelLevel)
        {
            return getX() <= x + image.getWidth() &&
                   getY() <= y + image.getHeight() &&
                   x <= getX() + getWidth() &&
                   y <= getY() + getHeight();
        }

        public void defineReferencePixel(int x, int y){}
        public void setRefPixelPosition(int x, int y){}

	/**
	 * Takes a position in the sequence, not a frame number; for the sequence {5, 2}, setFrame(1)
	 * makes paint draw frame 2.
	 */
	public void setFrame(int sequenceIndex)
	{
            if (sequenceIndex < 0 || sequenceIndex >= frameSequence.length)
            {
                throw new IndexOutOfBoundsException("Invalid frame " + sequenceIndex);
            }

            frame = sequenceIndex;
	}

	public void setTransform(int transform)
	{
            this.transform = transform;
	}

	/**
	 * Every entry must be a valid frame number for the current image. The array is copied, so
	 * later changes by the caller don't show, and the index restarts at 0. A null sequence throws
	 * NullPointerException when its length is read.
	 */
	public void setFrameSequence(int[] sequence)
	{
            if (sequence.length == 0)
                throw new IllegalArgumentException();

            for (int i = 0; i < sequence.length; i++)
            {
                    if (sequence[i] < 0 || sequence[i] >= getFrameCount())
                    {
                            throw new ArrayIndexOutOfBoundsException("Invalid frame number " + sequence[i]);
                    }
            }

            frameSequence = new int[sequence.length];

            System.arraycopy(sequence, 0, frameSequence, 0, sequence.length);
            frame = 0;
	}

	/**
	 * Wraps around: with a sequence of length 3, prevFrame from index 0 gives 2, and nextFrame
	 * from index 2 gives 0.
	 */
	public void prevFrame()
	{
            if (--frame < 0)
            	frame = frameSequence.length - 1;
	}

	public int getRefPixelX()
	{
            return 0;
	}

	public int getRefPixelY()
	{        
            return 0;
	}

        public final int getFrame()
        {
            return frame;
        }

        /**
         * Columns times rows of the frame grid; setImage and setFrameSequence rely on it, so the
         * image and the frame size must be set first.
         */
        public int getFrameCount()
        {
            return (image.getWidth()/getWidth())*(image.getHeight()/getHeight());
        }

        public int getFrameSequenceLength()
        {
            return frameSequence.length;
        }

	public void nextFrame()
	{
            if (++frame >= frameSequence.length)
            	frame = 0;
        }

        private Image image;
        private int frame;
        private int[] frameSequence;
        private int transform;

        public static final int TRANS_MIRROR_ROT180 = 1;
	public static final int TRANS_MIRROR           = 2;
	public static final int  TRANS_ROT180          = 3;
	public static final int TRANS_MIRROR_ROT270    = 4;
	public static final int TRANS_ROT90            = 5;
	public static final int TRANS_ROT270           = 6;
	public static final int TRANS_MIRROR_ROT90     = 7;
        public static final int TRANS_NONE             = 0;
}
