/*
 * Chooses a renderer and an editor for each cell from the runtime type of the value in that cell.
 * Swing components are drawn and edited as themselves. Strings are drawn as centred plain labels.
 * Any other value falls back to JTable's defaults. The three handlers are built once in the
 * constructor and shared by every cell. Drawing a component can raise its row's height, so each
 * row grows to fit the tallest component drawn in it.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
* 部品を表示できるテーブル。
*/
public class ComponentTable extends JTable {
  protected TableCellRenderer componentRenderer;
  protected TableCellRenderer labelRenderer;
  protected TableCellEditor componentEditor;


  public ComponentTable(DefaultTableModel dtm) {
    super(dtm);
    componentRenderer = new ComponentRenderer();
    labelRenderer = new LabelRenderer();
    componentEditor = new ComponentEditor(this);
  }

  /**
   * The check runs on every call against the value stored now, so putting a component or a string
   * into a cell switches its renderer at once.
   */
  public TableCellRenderer getCellRenderer(int row, int column) {
    Object o = getValueAt(row, column);
    TableCellRenderer tcr;
    
    if(o instanceof JComponent){
    	tcr = componentRenderer;
    }
    else if(o instanceof String){
    	tcr = labelRenderer;
    }
    else{
    	// Values that are neither components nor strings, such as null, use the renderer
    	// registered for the column's class.
    	tcr = super.getCellRenderer(row, column);
    }

    return tcr;
  }

  /**
   * Only component cells get the shared editor; string cells keep JTable's default editor.
   */
  public TableCellEditor getCellEditor(int row, int column) {
    Object o = getValueAt(row, column);
    return o instanceof JComponent
    	? componentEditor : super.getCellEditor(row, column);
  }


  protected class ComponentRenderer implements TableCellRenderer {

    public Component getTableCellRendererComponent(JTable table,
	Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      JComponent  component = (JComponent)value;
      
      Dimension d = component.getPreferredSize();
      // The row only ever grows. For example, a row of 16 pixels holding a button whose preferred
      // height is 26 is set to 26, and a later smaller component leaves it at 26.
      if(table.getRowHeight(row)<d.height){
      	table.setRowHeight(row, d.height);
      }

      return component;
    }
  }
  
  protected class LabelRenderer implements TableCellRenderer{
  	public Component getTableCellRendererComponent(JTable table,
  	    Object value, boolean isSelected, boolean hasFocus, int row, int column){
  		// A new label is made on each paint, with a fixed Dialog plain 12 font whatever the
  		// table's own font is.
  		JLabel table_cell = new JLabel((String)value);
  		table_cell.setFont(new Font("Dialog", Font.PLAIN, 12));
  		table_cell.setHorizontalAlignment(JLabel.CENTER);
  	    return table_cell;		
  	}
  }

  /**
   * Editing hands back the same component the cell already holds, so when editing stops the cell's
   * value is that same object again.
   */
  protected static class ComponentEditor extends AbstractCellEditor
      implements TableCellEditor {

    protected JComponent component;
    private final ComponentTable owner;


    protected ComponentEditor(ComponentTable owner){
      super();
      this.owner = owner;
      component = null;
    }

    public Object getCellEditorValue() {
      return component;
    }

    public Component getTableCellEditorComponent(
	JTable table, Object value, boolean isSelected, int row, int column) {
      // The component is kept so that getCellEditorValue returns this exact object when the table
      // asks for the edited value.
      component = (JComponent)value;
      return component;
    }
  }
}
