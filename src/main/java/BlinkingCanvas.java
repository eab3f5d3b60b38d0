/*
 * Swing panel that draws a battle map and makes its units and cursor blink by switching between
 * two colors. startAnimation starts one background thread running run(), which flips flashIndex
 * every 300 ms and repaints; paintComponent draws from the model given to setModel.
 */
import java.awt.Color;
import java.awt.Graphics;

public class BlinkingCanvas extends BasePanel implements Runnable
{
Thread animator= null;
BattleMap model;
Color[] flashColors= new Color[2];
int flashIndex;
boolean animating;

public BlinkingCanvas(TileMap _map)
{
// Panel size in pixels is the map's view size in tiles times 32.
super(_map.viewWidth * 32, _map.viewHeight * 32);

flashColors[0]= new Color(255, 0, 255);
flashColors[1]= new Color(0, 255, 255);
flashIndex= 0;
animating= true;

}

void setModel(BattleMap _model)
{
model= _model;
repaint();
}

 public void run()
  {
   while(animator != null)
	{
	if(flashIndex == 0) flashIndex= 1;
	else flashIndex= 0;
	repaint();
	
	
	try
	{
	Thread.sleep(300);
	}
	catch (InterruptedException ie)
	{ ie.printStackTrace();
	}

	}
  animator= null;

 }

 void startAnimation()
 {
  if (animator == null)
  {
   animator= new Thread(this);
	animator.start();
  }
 }


 public void paintComponent(Graphics g)
 {

  // Nothing is drawn until setModel has supplied a model.
  if(model== null) return;

  model.paint(g, this);

  model.drawUnits(g, this, flashColors[flashIndex]);


  if(model.gameState== 1)
  {
  // The move range always uses the first color, so it does not blink.
  model.drawMoveRange(g, flashColors[0]);
  }

  model.drawCursor(g, flashColors[flashIndex]);

  model.drawPath(g, this);

  if(model.targetMarker.frameIndex >= 0)
   {
   model.drawSelection(g, this);
	}


 }



}
