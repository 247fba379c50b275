package diuf.diva.mnist;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A PNG or JPG image as red, green and blue channels indexed [channel][x][y], each value from -1
 * (black, 0) to 1 (white, 255).
 */
public class Image {

	private float[][][] data;

	public Image(String path) throws IOException {
		BufferedImage img = ImageIO.read(new File(path));
		// Gray pixels are read from the raster, since getRGB would convert them to sRGB.
		boolean gray = img.getType() == BufferedImage.TYPE_BYTE_GRAY;
		data = new float[3][img.getWidth()][img.getHeight()];
		for(int x = 0; x < img.getWidth(); x++){
			for(int y = 0; y < img.getHeight(); y++){
				int rgb = gray ? img.getRaster().getSample(x, y, 0) * 0x010101 : img.getRGB(x, y);
				for(int c = 0; c < 3; c++)
					data[c][x][y] = ((rgb >> (16 - 8 * c)) & 0xFF) / 127.5f - 1;
			}
		}
	}

	/**
	 * Puts the mean of the three channels in each of them.
	 */
	public void toGrayscale(){
		for(int x = 0; x < getWidth(); x++){
			for(int y = 0; y < getHeight(); y++){
				float g = (data[0][x][y] + data[1][x][y] + data[2][x][y]) / 3;
				data[0][x][y] = data[1][x][y] = data[2][x][y] = g;
			}
		}
	}

	public int getWidth(){ return data[0].length; }

	public int getHeight(){ return data[0][0].length; }

	public float get(int channel, int x, int y){ return data[channel][x][y]; }
}
