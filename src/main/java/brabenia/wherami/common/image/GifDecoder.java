package brabenia.wherami.common.image;

import android.graphics.Bitmap;

/**
 * GIF frame decoder: Glide's decoder, with frames taken as new bitmaps.
 */
public class GifDecoder extends com.bumptech.glide.gifdecoder.GifDecoder {

	public GifDecoder() {
		super(new BitmapProvider() {
			@Override
			public Bitmap obtain(int width, int height, Bitmap.Config config) {
				return Bitmap.createBitmap(width, height, config);
			}

			@Override
			public void release(Bitmap bitmap) {
			}
		});
	}
}
