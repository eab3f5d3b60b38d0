/*
 * Loads an image from a URL and reduces it to one average color. loadImage reads the image, taking
 * the first GIF frame through GifImage on old Mac OS and using ImageIO otherwise, then calls
 * computeAverageColor, which averages the red, green and blue channels of the top-left 32x32
 * pixels.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;



public class ImageAverageColor
{

 static int sampleCount= 32* 32;
 String sourceName;
 BufferedImage image;
 Color averageColor;
 float cover,
       elevation;
 public ImageAverageColor()
 {
  cover = 0.0f;
  elevation  = 0.0f;
 }





void loadImage(URL imageURL)
 {

 try
  {
  if( Environment.isOldMacOs && imageURL.toString().endsWith(".gif") )
  {
   GifImage gif = new GifImage();
   gif.loadGif(imageURL);
   image = gif.getFrame(0);
  }
  else
  {
   image = ImageIO.read(imageURL);
  }

   computeAverageColor();
  }
 catch (IOException ioException) { ioException.printStackTrace(); }

 }


public void computeAverageColor()
{
  int    
         iR = 0,
         iG = 0,
         iB = 0,
         iColor;


     // only the top-left 32x32 pixels are sampled
     int[] data = new int[sampleCount];
     image.getRGB(0, 0, 32, 32, data, 0, 32);

     for(int i= 0; i< sampleCount; i++)
     {
          iColor = data[i];
          // The alpha byte is never added.
          iR += (iColor >> 16) & 0xFF;
          iG += (iColor >> 8) & 0xFF;
          iB += (iColor) & 0xFF;
      }


  // Integer division truncates: a red sum of 130000 over 1024 samples gives 126.
  iR /= sampleCount;
  iG /= sampleCount;
  iB /= sampleCount;
  averageColor = new Color(iR, iG, iB);

}

}
