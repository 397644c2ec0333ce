import java.awt.Image;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * The pixels of a loaded image. MahCanvas.loadBoard cuts each tile's face out of the tile picture
 * and pastes the symbol of its type over it.
 */
public class croppedImage {

	int pixels[];
	int width;

	public croppedImage(Image img) {
		PixelGrabber grabber = new PixelGrabber(img,0,0,-1,-1,true);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {}
		width = grabber.getWidth();
		pixels = (int[])grabber.getPixels();
	}

	// The w x h region of this image at (x,y), with the w x h region of other at (ox,oy) pasted
	// over it. Where other is transparent, this image shows through.
	public ImageProducer getPastedCrop(croppedImage other, int x, int y, int w, int h, int ox, int oy) {
		int crop[] = new int[w*h];
		for (int j=0; j<h; j++) {
			for (int i=0; i<w; i++) {
				int p = other.pixels[(oy+j)*other.width+ox+i];
				crop[j*w+i] = (p>>>24)==0 ? pixels[(y+j)*width+x+i] : p;
			}
		}
		return new MemoryImageSource(w,h,crop,0,w);
	}
}
