/*
 * Shows the open project's segments in a table whose model reads the XLIFF units live on each
 * call, with no copy. setProject swaps the project and fires a full data change. Selecting a row,
 * whether by the user or through selectSegment, calls MainView.openSegment for that row.
 */
package translator;

import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import translator.xliff.XLIFFUnit;

/**
 * The table of the project's segments: number, source, target and match. Selecting a row opens
 * that segment.
 */
public class ProjectView extends JScrollPane {

    private static final String[] COLUMNS = {"#", "Source", "Target", "Match"};
    /**
     * Starts with an empty project so getProject is never null and the table shows zero rows.
     */
    private Project project = new Project(null);
    private final JTable table;
    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return getUnits().size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            XLIFFUnit unit = getUnits().get(row);
            switch (column) {
                case 0:
                    // Numbers are 1-based: row 0 shows 1.
                    return row + 1;
                case 1:
                    return unit.getSource();
                case 2:
                    return unit.getTarget();
                default:
                    // Type 4 is a machine translation match.
                    return unit.getMatchType() == 4 ? "MT" : "";
            }
        }
    };

    public ProjectView(MainView mainView) {
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setMaxWidth(50);
        table.getColumnModel().getColumn(3).setMaxWidth(60);
        // Skips events during a drag and those with no selection, such as when
        // fireTableDataChanged clears the selection.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && table.getSelectedRow() != -1)
                mainView.openSegment(table.getSelectedRow());
        });
        setViewportView(table);
    }

    private List<XLIFFUnit> getUnits() {
        return project.getXLIFF() == null ? Collections.emptyList() : project.getXLIFF().getUnits();
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
        model.fireTableDataChanged();
    }

    /**
     * Selects the row of a segment, which opens it.
     */
    public void selectSegment(int row) {
        // Fires the selection listener and so opens the segment; row must lie between 0 and the
        // row count minus one, or JTable throws IllegalArgumentException.
        table.setRowSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }
}
