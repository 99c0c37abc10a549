/*
 * Runs the program's Swing window, or, with --nonregression, only the non-regression requests. A
 * search builds a Request from the options and starts it with the typed name and the chosen type
 * and rank. The Request reports back through requestStep and requestFinished, which hand their
 * screen work to the event thread with invokeLater. request_ is read and written only on that
 * thread, and each callback is ignored unless its request is still request_, so results of a
 * stopped or replaced search never reach the screen. $$$setupUI$$$ builds the grid of search bar,
 * status line and result areas before any listener is attached.
 */
package fr.valmedor;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window: a taxon name, its type and rank, Search, Stop and Options,
 * and the texts for fr.wikipedia, Commons and Wikispecies with the errors.
 * With --nonregression, runs the non regression requests instead and exits.
 */
public class WikipediaBioReferences extends JFrame implements RequestListener {
	private static final long serialVersionUID = 1L;

	private JPanel contentPane;
	private JTextField taxonTextField_;
	private JComboBox<Object> typeComboBox_;
	private JComboBox<Object> rankComboBox_;
	private JButton searchButton_;
	private JButton stopButton_;
	private JButton optionsButton_;
	private JLabel statusLabel_;
	/**
	 * One area per WikiSite, indexed by its ordinal, which is also its column in the results grid.
	 */
	private final JTextArea[] resultTextAreas_ = new JTextArea[Options.WikiSite.values().length];
	private JTextArea errorsTextArea_;
	/**
	 * Visible only with --log; otherwise a detached area, so setText on it needs no null check.
	 */
	private JTextArea urlsTextArea_;

	private final Options options_;
	private final boolean log_;
	/**
	 * The running search, or null; set and cleared only on the event thread.
	 */
	private Request request_ = null;

	public WikipediaBioReferences(final Options options, final boolean log) {
		super("WikipediaBioReferences");
		options_ = options;
		log_ = log;
		// Must come before setContentPane and the listeners, as it creates contentPane and the
		// buttons they use.
		$$$setupUI$$$();
		setContentPane(contentPane);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Enter in the window presses Search.
		getRootPane().setDefaultButton(searchButton_);
		searchButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSearch();
			}
		});
		stopButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onStop();
			}
		});
		optionsButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final OptionDialog dialog = new OptionDialog(WikipediaBioReferences.this, options_, log_);
				dialog.pack();
				dialog.setVisible(true);
			}
		});
	}

	private void onSearch() {
		final String taxon = taxonTextField_.getText().trim();
		// Blank input only sets the status; a running search keeps going.
		if (taxon.length() == 0) {
			statusLabel_.setText("Type a taxon name first");
			return;
		}
		// Stops the previous search first, so its late callbacks no longer match request_ and are
		// dropped.
		onStop();
		for (JTextArea textArea : resultTextAreas_) textArea.setText("");
		errorsTextArea_.setText("");
		urlsTextArea_.setText("");
		// Both boxes start with a blank "" item, which the instanceof checks below turn into null,
		// meaning no type or rank given.
		final Object type = typeComboBox_.getSelectedItem();
		final Object rank = rankComboBox_.getSelectedItem();
		try {
			// A new Request for each search; if building it throws IOException, request_ stays
			// null, as onStop already cleared it, and the message shows in the status.
			request_ = new Request(options_.getProxy(), log_, this, options_);
		} catch (IOException e) {
			statusLabel_.setText("ERROR: " + e.getMessage());
			return;
		}
		statusLabel_.setText("Searching " + taxon);
		// false means no source started for these choices; request_ is dropped so that Stop and
		// the callbacks treat it as finished.
		if (!request_.search(taxon, type instanceof SiteThread.TYPE ? (SiteThread.TYPE) type : null,
				rank instanceof SiteThread.Rank ? (SiteThread.Rank) rank : null)) {
			request_ = null;
			statusLabel_.setText("No source is started for " + taxon + ": check the options");
		}
	}

	/**
	 * Does nothing when no search runs, so the status changes only for a real stop.
	 */
	private void onStop() {
		if (request_ != null) {
			request_.stop();
			request_ = null;
			statusLabel_.setText("Search stopped");
		}
	}

	public void requestStep(final Request request, final int finishedThreadCount, final int startedThreadCount, final String message) {
		// Only the status changes, for example "message (3/7)" once three of seven started threads
		// have finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (request == request_) {
					statusLabel_.setText(message + " (" + finishedThreadCount + "/" + startedThreadCount + ")");
				}
			}
		});
	}

	public void requestFinished(final Request request) {
		// The results are read on the calling thread before the hand-over, so the event thread
		// only copies strings into the areas.
		final String[] results = request.getResults();
		final String failures = request.getResultFailures();
		// URLs are gathered only with --log, the only case where their area is shown.
		final String urls = log_ ? request.getAllUrls() : "";
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (request != request_) {
					return;
				}
				for (Options.WikiSite ws : Options.WikiSite.values()) {
					// A site with no result gets an empty area; the caret is moved to 0 so each
					// area shows its start.
					resultTextAreas_[ws.ordinal()].setText(results[ws.ordinal()] == null ? "" : results[ws.ordinal()]);
					resultTextAreas_[ws.ordinal()].setCaretPosition(0);
				}
				errorsTextArea_.setText(failures);
				urlsTextArea_.setText(urls);
				statusLabel_.setText("Search finished for " + request.getSearchedTaxon());
				// Clearing request_ makes a later Stop do nothing once the search is done.
				request_ = null;
				if (options_.getBringToFront()) {
					toFront();
				}
			}
		});
	}

	private JTextArea addTextArea(final JPanel panel, final int column, final String title) {
		final JLabel label = new JLabel();
		label.setText(title);
		// GridConstraints codes of the IntelliJ layout: anchor 8 is west; for the scroll pane,
		// fill 3 fills both ways and size policy 7 lets it shrink, grow and take spare room,
		// preferring 300 by 400.
		panel.add(label, new GridConstraints(0, column, 1, 1, 8, 0, 0, 0, null, null, null));
		final JTextArea textArea = new JTextArea();
		// A monospaced face at the default size, so wiki markup lines up by column.
		textArea.setFont(new Font("Courier New", Font.PLAIN, textArea.getFont().getSize()));
		final JScrollPane scrollPane = new JScrollPane(textArea);
		panel.add(scrollPane, new GridConstraints(1, column, 1, 1, 0, 3, 7, 7, null, new Dimension(300, 400), null));
		return textArea;
	}

	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		// Three rows: search bar, status line, results.
		contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));

		final JPanel searchPanel = new JPanel();
		// Seven columns: label, name field, type, rank, Search, Stop, Options.
		searchPanel.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(searchPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
		final JLabel taxonLabel = new JLabel();
		taxonLabel.setText("Taxon");
		searchPanel.add(taxonLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		taxonTextField_ = new JTextField();
		// Fill 1 and policy 6 let the name field stretch across spare width from a preferred 250
		// pixels.
		searchPanel.add(taxonTextField_, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(250, -1), null));
		typeComboBox_ = new JComboBox<>();
		typeComboBox_.addItem("");
		for (SiteThread.TYPE type : SiteThread.TYPE.values()) typeComboBox_.addItem(type);
		typeComboBox_.setToolTipText("Type of the taxon (blank if unknown)");
		searchPanel.add(typeComboBox_, new GridConstraints(0, 2, 1, 1, 8, 1, 2, 0, null, null, null));
		rankComboBox_ = new JComboBox<>();
		rankComboBox_.addItem("");
		for (SiteThread.Rank rank : SiteThread.Rank.values()) rankComboBox_.addItem(rank);
		rankComboBox_.setToolTipText("Rank of the taxon (blank if unknown)");
		searchPanel.add(rankComboBox_, new GridConstraints(0, 3, 1, 1, 8, 1, 2, 0, null, null, null));
		searchButton_ = new JButton();
		searchButton_.setText("Search");
		searchPanel.add(searchButton_, new GridConstraints(0, 4, 1, 1, 0, 1, 3, 0, null, null, null));
		stopButton_ = new JButton();
		stopButton_.setText("Stop");
		searchPanel.add(stopButton_, new GridConstraints(0, 5, 1, 1, 0, 1, 3, 0, null, null, null));
		optionsButton_ = new JButton();
		optionsButton_.setText("Options");
		searchPanel.add(optionsButton_, new GridConstraints(0, 6, 1, 1, 0, 1, 3, 0, null, null, null));

		statusLabel_ = new JLabel();
		// A space rather than an empty string, so the label keeps a line's height before the first
		// status.
		statusLabel_.setText(" ");
		contentPane.add(statusLabel_, new GridConstraints(1, 0, 1, 1, 8, 1, 3, 0, null, null, null));

		final JPanel resultsPanel = new JPanel();
		// Columns 0 to 2 hold the wiki sites by ordinal, column 3 the errors and column 4 the URLs
		// with --log; this layout needs WikiSite to have exactly three values.
		resultsPanel.setLayout(new GridLayoutManager(2, log_ ? 5 : 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		contentPane.add(resultsPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 7, 7, null, null, null));
		for (Options.WikiSite ws : Options.WikiSite.values()) {
			resultTextAreas_[ws.ordinal()] = addTextArea(resultsPanel, ws.ordinal(), ws.longName_);
		}
		errorsTextArea_ = addTextArea(resultsPanel, 3, "Errors");
		urlsTextArea_ = log_ ? addTextArea(resultsPanel, 4, "URLs") : new JTextArea();
	}

	public static void main(String[] args) throws IOException {
		boolean log = false;
		boolean nonRegression = false;
		// Any argument other than the two flags prints the usage and exits with status 2.
		for (String arg : args) {
			if (arg.equals("--log")) {
				log = true;
			} else if (arg.equals("--nonregression")) {
				nonRegression = true;
			} else {
				System.err.println("Usage: java -jar WikipediaBioReferences.jar [--log] [--nonregression]");
				System.exit(2);
			}
		}
		final Options options = new Options();
		if (nonRegression) {
			// The flag is set before the Request is built from these options; nonRegression runs
			// with no listener and no window, and the program then exits with status 0.
			options.isNonRegression_ = true;
			new Request(options.getProxy(), log, null, options).nonRegression();
			System.exit(0);
		}
		// A final copy of log for the anonymous Runnable.
		final boolean finalLog = log;
		// The window is built and shown on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final WikipediaBioReferences frame = new WikipediaBioReferences(options, finalLog);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
