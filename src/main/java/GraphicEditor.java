import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
* マップエディタの抽象クラス。
*/
public abstract class GraphicEditor extends EditorFrame{
	BlinkingCanvas view;
	BoardView dragCanvas;
	
	public GraphicEditor(){
		super();
	}

	public void createDefault(){		
		createState(15,15);
	}

	/**
	 * Views are rebuilt after super.createState so that they wrap the new state object, not the
	 * old one.
	 */
	public void createState(int w, int h){
		super.createState(w, h);
		
		view = new BlinkingCanvas(state);
		dragCanvas = new BoardView(128, 128);
		dragCanvas.addMouseMotionListener(new DragListener(this));
	}

	public void setState(BattleMap map){
		super.setState(map);
		
		view = new BlinkingCanvas(state);
		dragCanvas = new BoardView(128, 128);
		dragCanvas.addMouseMotionListener(new DragListener(this));
	}
	
	static class DragListener extends MouseMotionAdapter{
		private final GraphicEditor owner;
		
		DragListener(GraphicEditor owner){
			this.owner = owner;
		}
		
		public void mouseDragged(MouseEvent e){
			// The minimap draws one pixel per tile, so the view is centred on the pointer. With a
			// 15-tile view and x = 100, scrollX is 93.
			owner.state.scrollX = e.getX() - owner.state.viewWidth/2;
			owner.state.scrollY = e.getY() - owner.state.viewHeight/2;
			
			owner.dragCanvas.repaint();
			owner.view.repaint();
		}
	}	
}
