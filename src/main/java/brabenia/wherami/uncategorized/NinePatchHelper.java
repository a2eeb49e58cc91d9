/*
 * Builds and rescales Android nine-patch chunks, the byte blocks that give a bitmap's stretchable
 * regions and paddings. createNinePath writes a new chunk from div positions and paddings.
 * getBestNinePatch decodes a nine-patch resource; when it is larger than the target size in either
 * dimension, it shrinks the bitmap and scales the chunk's div positions by the same factor. Both
 * methods use one layout, in native byte order: a 32-byte header, then 4-byte x divs, y divs and
 * color slots.
 */
package brabenia.wherami.uncategorized;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchHelper {
    /**
     * Written into every color slot of a chunk built by createNinePath.
     */
    private static final int NO_COLOR = 0x00000001;

    /**
     * Writes a 1 byte, then the x-div, y-div and color counts as single bytes, three zero ints,
     * the left, right, top and bottom paddings, then the divs and colors. For 2 x divs, 2 y divs
     * and 9 colors the array is 32 + 8 + 8 + 36 = 84 bytes. Each count is cast to byte, so it must
     * fit in one.
     */
    public byte[] createNinePath(int numColors, int[] xDivs, int[] yDivs,
                                 Rect paddings) {
        byte numSizeXs = (byte) xDivs.length;
        byte numSizeYs = (byte) yDivs.length;

        ByteBuffer buffer = ByteBuffer
                .allocate(32 + xDivs.length * 4 + yDivs.length * 4 + numColors * 4)
                .order(ByteOrder.nativeOrder());

        buffer.put((byte) 1);
        buffer.put(numSizeXs);
        buffer.put(numSizeYs);
        buffer.put((byte) numColors);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(paddings.left);
        buffer.putInt(paddings.right);
        buffer.putInt(paddings.top);
        buffer.putInt(paddings.bottom);

        for (int x : xDivs) {
            buffer.putInt(x);
        }

        for (int y : yDivs) {
            buffer.putInt(y);
        }

        for (int i = 0; i < numColors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }


    /**
     * Expects a resource that carries a nine-patch chunk, because the chunk is used without a
     * check. The image is scaled only when it is bigger than the target in at least one dimension,
     * and then by the smaller ratio, which keeps the aspect; otherwise the original bitmap and
     * chunk are returned. Example: 100x40 into 50x30 gives ratios 0.5 and 0.75, so the scale is
     * 0.5 and the bitmap becomes 50x20.
     */
    public static NinePatchDrawable getBestNinePatch(
            Resources r, int resourceId, int targetDpiWidth, int targetDpiHeight) {
        Bitmap originalBitmap = BitmapFactory.decodeResource(r, resourceId);
        byte[] originalChunk = originalBitmap.getNinePatchChunk();
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        float widthScaleRatio = (float)targetDpiWidth / (float)originalWidth;
        float heightScaleRatio = (float)targetDpiHeight / (float)originalHeight;

        if(widthScaleRatio < 1 || heightScaleRatio < 1){
            Bitmap targetBitmap;
            float scaleRatio;
            if(widthScaleRatio < heightScaleRatio){
                scaleRatio = widthScaleRatio;
                // The dimension that is not pinned to the target is scaled and kept at least 1
                // pixel.
                targetBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        targetDpiWidth,
                        Math.max((int)(originalHeight * scaleRatio), 1),
                        true);
            } else {
                scaleRatio = heightScaleRatio;
                targetBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        Math.max((int)(originalWidth * scaleRatio), 1),
                        targetDpiHeight,
                        true);
            }
            ByteBuffer oldChunkBuffer = ByteBuffer.wrap(originalChunk)
                    .order(ByteOrder.nativeOrder());
            ByteBuffer newChunkBuffer = ByteBuffer.allocate(originalChunk.length)
                    .order(ByteOrder.nativeOrder());

            byte numSizeXs = oldChunkBuffer.get(1);
            byte numSizeYs = oldChunkBuffer.get(2);

            int chunkIndex = 0, divStart = -1;
            // The header is copied unchanged, so the counts and paddings keep their original
            // values; only the divs are scaled.
            for(int i = 0; i < 32; i++){
                newChunkBuffer.put(oldChunkBuffer.get());
            }
            chunkIndex += 32;
            // Divs come in start/end pairs, and each end is raised to at least start + 1. Example:
            // 10 and 11 at scale 0.5 give 5 and 5, which are stored as 5 and 6.
            for(int i = 0; i < numSizeXs; i++){
                int chunkValue = (int)(scaleRatio * oldChunkBuffer.getInt());
                if(i % 2 == 0){
                    divStart = chunkValue;
                } else if(chunkValue - divStart < 1){
                    // keep each stretchable region at least one pixel wide
                    chunkValue = divStart + 1;
                }

                newChunkBuffer.putInt(chunkValue);
                chunkIndex += 4;
            }
            // The y divs follow the same rule; divStart is reset by the first pair's start.
            for(int i = 0; i < numSizeYs; i++){
                int chunkValue = (int)(scaleRatio * oldChunkBuffer.getInt());
                if(i % 2 == 0){
                    divStart = chunkValue;
                } else if(chunkValue - divStart < 1){
                    chunkValue = divStart + 1;
                }

                newChunkBuffer.putInt(chunkValue);
                chunkIndex += 4;
            }
            // chunkIndex counts the bytes already written, so the remaining color slots are copied
            // unchanged up to the original length.
            for(; chunkIndex < originalChunk.length; chunkIndex++){
                newChunkBuffer.put(oldChunkBuffer.get());
            }

            return new NinePatchDrawable(r, targetBitmap, newChunkBuffer.array(), new Rect(), null);
        }

        return new NinePatchDrawable(
                r, originalBitmap, originalChunk, new Rect(), null);
    }
}
