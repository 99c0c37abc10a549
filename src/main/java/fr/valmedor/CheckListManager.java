/*
 * Turns a JList into a check-box list whose ticks live in a separate multiple-interval selection
 * model, not in the list's own selection. A wrapping renderer draws each row as the original
 * renderer's component with a check box on its left, a mouse listener flips the tick of the
 * clicked row, and a listener on the tick model repaints the list so each change shows at once.
 * Callers read or change the ticks through getSelectionModel.
 */
package fr.valmedor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Makes a JList a list of check boxes: a click ticks or unticks an item, and
 * the ticks are kept in their own selection model.
 */
public class CheckListManager {
	private final ListSelectionModel selectionModel_ = new DefaultListSelectionModel();
	private final JList list_;

	@SuppressWarnings("unchecked")
	public CheckListManager(JList list) {
		list_ = list;
		// The original renderer is captured before it is replaced, so the wrapper still draws the
		// row's text and selection colours.
		final ListCellRenderer<Object> renderer = list.getCellRenderer();
		list.setCellRenderer(new ListCellRenderer<Object>() {
			private final JPanel panel_ = new JPanel(new BorderLayout());
			private final JCheckBox checkBox_ = new JCheckBox();

			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component component = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				checkBox_.setSelected(selectionModel_.isSelectedIndex(index));
				checkBox_.setOpaque(false);
				// One panel serves every row, so it is emptied before the check box and this row's
				// component are added again.
				panel_.removeAll();
				panel_.add(checkBox_, BorderLayout.WEST);
				panel_.add(component, BorderLayout.CENTER);
				panel_.setBackground(component.getBackground());
				return panel_;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = list_.locationToIndex(e.getPoint());
				// A negative index means no row lies under the point, as in an empty list.
				if (index < 0) {
					return;
				}
				if (selectionModel_.isSelectedIndex(index)) {
					selectionModel_.removeSelectionInterval(index, index);
				} else {
					selectionModel_.addSelectionInterval(index, index);
				}
			}
		});
		selectionModel_.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		selectionModel_.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				list_.repaint();
			}
		});
	}

	public ListSelectionModel getSelectionModel() {
		return selectionModel_;
	}
}
