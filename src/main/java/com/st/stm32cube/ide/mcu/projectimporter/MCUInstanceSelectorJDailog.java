/*
 * Shows a modal table of running instances, one row per key of the given map. The status cell of
 * each row calls testImportProject on that row's importer with the project path, and that status
 * drives the row's icon and tooltip. Each change of selection recomputes whether OK is enabled.
 * OK, Cancel and New Instance each store a close code and dispose the dialog. After the caller's
 * blocking setVisible(true) returns, the caller reads getCloseAction and then getSelections.
 */
package com.st.stm32cube.ide.mcu.projectimporter;

import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class MCUInstanceSelectorJDailog extends JDialog {

	private static final String DIALOG_TITLE = "Instances chooser...";
	private static final long serialVersionUID = 1L;
	/**
	 * Codes returned by getCloseAction; CANCEL_ID is also returned when the window is closed
	 * without pressing any button.
	 */
	public static final int CANCEL_ID = 1;
	public static final int OK_ID = 2;
	public static final int NEW_INSTANCE_ID = 3;
	
	/**
	 * The IDX_* constants must stay in the same order as the headers array, because getColumnName
	 * indexes headers by column number.
	 */
	private class InstanceDescriptionModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 1L;
		private static final int IDX_STATUS=0;
		private static final int IDX_TITLE=1;
		private static final int IDX_LAUNCHER=2;
		private static final int IDX_WORKSPACE=3;
		private static final int IDX_USER=4;
		private static final int IDX_JVMID=5;
		/**
		 * The model row index equals the index in this array. No row sorter is installed, so
		 * getSelections and the renderer can index it directly with view rows.
		 */
		private final IMCURmiIntanceDescription[] descriptions;
		private final String[] headers = new String[] {"Status","Window title","Launcher","Workspace","User","JVM-ID"};

		public InstanceDescriptionModel(IMCURmiIntanceDescription[] descriptions) {
			this.descriptions=descriptions;
		}
		
		@Override
		public int getRowCount() {
			return descriptions.length;
		}

		@Override
		public int getColumnCount() {
			return headers.length;
		}
		
		@Override
		public String getColumnName(int column) {
			return headers[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Declaring ImageIcon for the status column makes JTable's default renderer paint the
			// icon rather than its text.
			switch (columnIndex) {
			case IDX_STATUS:
				return ImageIcon.class;
			default:
				return Object.class;
			}
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			try {
				switch (columnIndex) {
				case IDX_STATUS:
					// The result is not cached, so every repaint of a status cell makes a remote
					// call. Doable and already existing gives the warning icon, doable and not
					// existing gives success, and not doable gives fail.
					IMCUImporterStatus status = map.get(descriptions[rowIndex]).testImportProject(path);
					ImageIcon icon=null;
					if(status.isDoable()) {
						if(status.exist()) {
							icon=imgSucessWarn;
						} else {
							icon=imgSucess;
						}
					} else {
						icon=imgFail;						
					}
					JLabel l = new JLabel(icon);
					l.setToolTipText(status.getErrorMessage());
					return icon;
				case IDX_JVMID:
					return descriptions[rowIndex].getJVMName();
				case IDX_LAUNCHER:
					return descriptions[rowIndex].getLauncher();
				case IDX_TITLE:
					return descriptions[rowIndex].getWindowTitle();
				case IDX_USER:
					return descriptions[rowIndex].getUser();
				case IDX_WORKSPACE:
					return descriptions[rowIndex].getWorkspace();
				default:
					return "";
				}
			} catch (RemoteException e) {
				MCUProjectImporterClient.log(e);
				return "";
			}
		}
		
	}

	private final JPanel contentPanel = new JPanel();
	private JTextField textField;
	private JTable table;
	/**
	 * The keys supply the table rows. The values are queried for every status cell, every tooltip
	 * and every button validation.
	 */
	private Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> map;
	private String path;
	private AbstractButton cancelButton;
	private JButton btnNewInstance;
	private JButton okButton;
	private IMCURmiIntanceDescription[] selectedDescs;
	/**
	 * Stays null until a button is pressed, which getCloseAction treats as cancel.
	 */
	private Integer hitAction;
	private JPanel panel;
	private ImageIcon imgSucess;
	private ImageIcon imgSucessWarn;
	private ImageIcon imgFail;

	/**
	 * Create the dialog.
	 */
	public MCUInstanceSelectorJDailog(Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> map, String path) {
		this.map = map;
		this.path = path;
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(MCUInstanceSelectorJDailog.class.getResource("/icons/STM32CubeIDE_icon_32px.png")));
		this.setModal(true);
		this.setTitle(DIALOG_TITLE);
		
		// Icons
		try { 
			// The three icons load in order, so a failure logs and leaves the failing icon and any
			// later ones unset.
			imgSucess = new ImageIcon(MCUInstanceSelectorJDailog.class.getResource("/icons/success.gif"));
			imgSucessWarn = new ImageIcon(MCUInstanceSelectorJDailog.class.getResource("/icons/warning_icon.png"));
			imgFail = new ImageIcon(MCUInstanceSelectorJDailog.class.getResource("/icons/fail.png"));
		} catch (Exception e) {
			MCUProjectImporterClient.log(e);
		}
        
		// Use the system look&feel
        try {
            // This sets the look and feel for the whole JVM. It runs before the table and buttons
            // are built so that they pick it up.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        	MCUProjectImporterClient.log(e);
        }
        
        
		// These bounds are replaced by the 600x200 setSize further down.
		setBounds(100, 100, 450, 300);
		BorderLayout borderLayout = new BorderLayout();
		getContentPane().setLayout(borderLayout);
		BorderLayout bl_contentPanel = new BorderLayout();
		contentPanel.setLayout(bl_contentPanel);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		// Row order follows the key iteration order of the map passed in.
		InstanceDescriptionModel model = new InstanceDescriptionModel(map.keySet().toArray(new IMCURmiIntanceDescription[map.size()]));
		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					try {
						String tooltip=null;
						switch(column) {
						case InstanceDescriptionModel.IDX_STATUS:
							tooltip=map.get(model.descriptions[row]).testImportProject(path).getErrorMessage();
							break;
						case InstanceDescriptionModel.IDX_LAUNCHER:
							tooltip=model.descriptions[row].getLauncher();
							break;
						case InstanceDescriptionModel.IDX_TITLE:
							tooltip=model.descriptions[row].getWindowTitle();
							break;
						case InstanceDescriptionModel.IDX_WORKSPACE:
							tooltip=model.descriptions[row].getWorkspace();
							break;
						default:
							tooltip=null;
							break;
						}
						if (tooltip == null || tooltip.isEmpty()) {
							jc.setToolTipText(null);
						} else {
							jc.setToolTipText(tooltip);
						}
					} catch (RemoteException e) {
						// A remote failure leaves the cell with no tooltip.
						jc.setToolTipText(null);
						e.printStackTrace();
					}
				}
				return c;
			}
		};
		table.setShowGrid(true);
		// With auto-resize off, the preferred widths below (45+145+145+145+45+45 = 570 pixels) are
		// kept, and a horizontal scrollbar appears once the viewport is narrower.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumn c = table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_STATUS);
		c.setPreferredWidth(45);
		c =table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_WORKSPACE);
		c.setPreferredWidth(145);
		c = table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_TITLE);
		c.setPreferredWidth(145);
		c = table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_LAUNCHER);
		c.setPreferredWidth(145);
		c = table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_USER);
		c.setPreferredWidth(45);
		c = table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_JVMID);
		c.setPreferredWidth(45);
		JScrollPane scrollPane = new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				cancelButton = new JButton("Cancel");
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
			{
				btnNewInstance = new JButton("New Instance...");
				buttonPane.add(btnNewInstance);
			}
			{
				okButton = new JButton("OK");
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter triggers OK, but only while validateButtons has it enabled.
				getRootPane().setDefaultButton(okButton);
			}
		}
		{
			panel = new JPanel();
			getContentPane().add(panel, BorderLayout.NORTH);
			FlowLayout fl_panel = new FlowLayout(FlowLayout.LEFT, 5, 5);
			panel.setLayout(fl_panel);
			{
				// A read-only, borderless field with the content background, so it reads as a
				// label.
				textField = new JTextField();
				panel.add(textField);
				textField.setEditable(false);
				textField.setBackground(this.getContentPane().getBackground());
				textField.setBorder(BorderFactory.createEmptyBorder());
				textField.setText("Multiple instances of STM32CubeIDE are detected, please select those in which import the project :");
			}
		}
		
		setSize(new Dimension(600,200));
		setMinimumSize(new Dimension(600, 200));
		// Null centres the dialog on the screen.
		setLocationRelativeTo(null);
		// Nothing is selected yet, so OK starts disabled.
		validateButtons();
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events fired while a selection is still being dragged.
				if(e.getValueIsAdjusting())return;
				validateButtons();
			}
		});
		btnNewInstance.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The code is set before dispose because the caller's modal setVisible returns
				// once the dialog is disposed, and the caller then reads it.
				hitAction=NEW_INSTANCE_ID;
				MCUInstanceSelectorJDailog.this.dispose();
				MCUInstanceSelectorJDailog.this.setVisible(false);
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				hitAction=CANCEL_ID;
				MCUInstanceSelectorJDailog.this.dispose();
				MCUInstanceSelectorJDailog.this.setVisible(false);
			}
		});
		
		okButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				hitAction=OK_ID;
				MCUInstanceSelectorJDailog.this.dispose();
				MCUInstanceSelectorJDailog.this.setVisible(false);
			}
		});
		
	}
	
	/**
	 * Example: with two rows selected and one reporting not doable, doable becomes false and OK is
	 * disabled. A RemoteException for a row is logged and leaves doable unchanged for that row.
	 */
	private void validateButtons() {
		boolean doable=true;
		for(IMCURmiIntanceDescription s : getSelections()) {
			try {
				IMCUImporterStatus status = map.get(s).testImportProject(path);
				doable &= status.isDoable();
			} catch(RemoteException ex) {
				MCUProjectImporterClient.log(ex);
			}
		}
		// The non-short-circuit & evaluates both operands. OK needs at least one selected row and
		// every selected row doable.
		okButton.setEnabled(getSelections().length > 0 & doable);
	}
	
	public IMCURmiIntanceDescription[] getSelections() {
		// Rebuilds selectedDescs on every call by mapping the selected view rows onto the model
		// array. For example, selected rows {0, 2} give descriptions[0] and descriptions[2].
		selectedDescs = new IMCURmiIntanceDescription[table.getSelectedRowCount()];
		int i=0;
		for(int idx : table.getSelectedRows()) {
			selectedDescs[i++]=((MCUInstanceSelectorJDailog.InstanceDescriptionModel)table.getModel()).descriptions[idx];
		}
		return selectedDescs;
	}
	
	public int getCloseAction() {
		return hitAction == null ? CANCEL_ID : hitAction;
	}

}
