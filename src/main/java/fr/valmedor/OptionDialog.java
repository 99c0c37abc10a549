/*
 * Shows a modal options dialog that edits an Options object: proxy settings, FishBase mirror,
 * sub-taxon list limits, several flags, which wiki sites are active and which site threads run.
 * The constructor builds the Swing layout, wires the buttons, copies the current option values
 * into the widgets, and fills two check lists. The site list shows the threads from
 * Request.getThreads() in order, so list row i always stands for threads_[i]. The inner
 * ManagedSitesCalculator works out, for each thread, which other threads also feed it; that text
 * fills one column of the list and drives the preset buttons. onOK writes every widget back in the
 * same order and saves; Cancel, Escape and the window's close button only dispose.
 */
package fr.valmedor;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import fr.valmedor.SiteThread.SiteThreadAndComment;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class OptionDialog extends JDialog {
    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JList optionList_;
    private JTextField proxyPortTextField_;
    private JTextField proxyAddressTextField_;
    private JComboBox proxyTypeComboBox_;
    private JButton unselectAllButton_;
    private JButton selectAllButton_;
    private JButton onlyITISButton_;
    private JComboBox fishBaseMirrorComboBox_;
    private JList wikiSitesList_;
    private JButton selectAllForCommonsButton_;
    private JCheckBox activateTracesCheckBox_;
    private JCheckBox bringToFrontCheckBox_;
    private JSpinner subTaxonListMaxDepth_;
    private JSpinner subTaxonListMaxSize_;
    private JComboBox subTaxonListMinRank_;
    private JCheckBox addLinksInSubspeciesCheckBox_;
    private JCheckBox restrictTaxoboxPhyloToBotanicCheckBox_;
    /**
     * Thread order here is the row order of optionList_; every selection loop below walks this
     * array with a running index that must stay in step with it.
     */
    private final SiteThread[] threads_;
    private final Options options_;
    /**
     * Holds the checked state of optionList_ in its selection model; onOK reads that state back as
     * the activation of each thread.
     */
    private final CheckListManager checkListManager_;
    private final CheckListManager wikiSitesCheckListManager_;
    private final boolean log_;
    /**
     * Set once in the constructor before the dialog can be shown; the preset button handlers read
     * it when clicked.
     */
    private ManagedSitesCalculator managedSitesCalculator_ = null;
    // Padding used to align the columns of the site list
    private final String lotOfSpaces = "                                                                                                                                                                                                                                                                                                                                                                                                                                                                          ";

    /**
     * The order of steps matters: widgets are created first, handlers are attached, option values
     * are loaded, and the two check lists are filled last because they need the threads and the
     * calculator.
     */
    public OptionDialog(final JFrame frame, final Options options, final boolean log) {
        super(frame);
        // Must run before anything else touches a component field; every widget field is null
        // until this call creates it.
        $$$setupUI$$$();
        threads_ = Request.getThreads();
        setContentPane(contentPane);
        setModal(true);
        getRootPane().setDefaultButton(buttonOK);
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        // Window closing is handled by the listener below so that closing the window behaves
        // exactly like Cancel and never applies changes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                onCancel();
            }
        });
        // Escape anywhere inside the dialog also cancels without saving.
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        unselectAllButton_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clears each row one at a time by index, so rows 0 to threads_.length-1 end up
                // unchecked; Select All below does the reverse.
                for (int i=0; i<threads_.length; i++) checkListManager_.getSelectionModel().removeSelectionInterval(i, i);
            }
        });
        selectAllButton_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i=0; i<threads_.length; i++) checkListManager_.getSelectionModel().addSelectionInterval(i, i);
            }
        });
        // Preset that checks a thread when its own token contains "ITIS", when ITIS is among the
        // threads that feed it, or when it is one of four structural threads, and unchecks every
        // other row.
        onlyITISButton_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int pos = 0;
                for (final SiteThread st: threads_) {
                    boolean manage = st.getSiteToken().contains("ITIS");
                    // The calculator is assigned later in the constructor, but this handler only
                    // runs on a click, after construction has finished.
                    manage |= managedSitesCalculator_.getManagedBySites(st).contains("ITIS");
                    // These four threads are compared by token against their main instances; they
                    // stay checked so the generated page keeps its section breaks and taxobox end.
                    manage |= st.getSiteToken().equals(SiteThreadNotesEtReferencesSeparator.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadTaxoboxEnd.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadSubTaxonListSeparator.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadExternalLinkSeparator.getMainInstance().getSiteToken());
                    if (manage) checkListManager_.getSelectionModel().addSelectionInterval(pos, pos); else checkListManager_.getSelectionModel().removeSelectionInterval(pos, pos);
                    ++pos;
                }
            }
        });
        // Commons preset: checks threads that handle Wikimedia Commons, except the one whose token
        // matches SiteThreadTPDB's main instance, plus threads fed by ITIS, IUCN or NCBI, plus six
        // structural threads; everything else is unchecked.
        selectAllForCommonsButton_.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                int pos = 0;
                for (final SiteThread st: threads_) {
                    boolean manage = st.manages(Options.WikiSite.wikiCommons) && ! st.getSiteToken().equals(SiteThreadTPDB.getMainInstance().getSiteToken());
                    manage |= managedSitesCalculator_.getManagedBySites(st).contains("ITIS");
                    manage |= managedSitesCalculator_.getManagedBySites(st).contains("IUCN");
                    manage |= managedSitesCalculator_.getManagedBySites(st).contains("NCBI");
                    manage |= st.getSiteToken().equals(SiteThreadNotesEtReferencesSeparator.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadTaxoboxEnd.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadSubTaxonListSeparator.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadExternalLinkSeparator.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadAutresProjetsOpening.getMainInstance().getSiteToken());
                    manage |= st.getSiteToken().equals(SiteThreadAutresProjetsClosing.getMainInstance().getSiteToken());
                    if (manage) checkListManager_.getSelectionModel().addSelectionInterval(pos, pos); else checkListManager_.getSelectionModel().removeSelectionInterval(pos, pos);
                    ++pos;
                }
            }
        });

        options_ = options;
        log_ = log;
        // Loads the stored option values into the widgets before the list data is built; nothing
        // here is written back until onOK.
        proxyAddressTextField_.setText(options_.getProxyAddress());
        proxyPortTextField_.setText(options_.getProxyPort());
        subTaxonListMaxDepth_.setValue(options_.getSubTaxonListMaxDepth());
        subTaxonListMaxSize_.setValue(options_.getSubTaxonListMaxSize());
        proxyTypeComboBox_.addItem(Proxy.Type.HTTP.toString());
        proxyTypeComboBox_.addItem(Proxy.Type.SOCKS.toString());
        fishBaseMirrorComboBox_.addItem("http://www.fishbase.org/");
        fishBaseMirrorComboBox_.addItem("http://www.fishbase.us/");
        fishBaseMirrorComboBox_.addItem("http://www.fishbase.de/");
        fishBaseMirrorComboBox_.addItem("http://fishbase.mnhn.fr/");
        fishBaseMirrorComboBox_.addItem("http://www.fishbase.se/");
        fishBaseMirrorComboBox_.addItem("http://fishbase.tw/");
        fishBaseMirrorComboBox_.addItem("http://fishbase.org.cn/");
        fishBaseMirrorComboBox_.addItem("http://www.fishbase.gr/");
        final String proxyType = options_.getProxyType();
        // A null saved value leaves the first added item selected. A non-editable combo box also
        // keeps its current selection when given a value that is not one of its items.
        if (proxyType != null) proxyTypeComboBox_.setSelectedItem(proxyType);
        final String fishBaseMirror = options_.getFishBaseMirror();
        if (fishBaseMirror != null) fishBaseMirrorComboBox_.setSelectedItem(fishBaseMirror);

        activateTracesCheckBox_.setSelected(options_.getTraceOn());
        addLinksInSubspeciesCheckBox_.setSelected(options_.getAddLinksInSubspeciesList());
        restrictTaxoboxPhyloToBotanicCheckBox_.setSelected(options_.getRestrictTaxoboxPhyloToBotanic());
        bringToFrontCheckBox_.setSelected(options_.getBringToFront());
        // "NoLimit" stands for no minimum rank; Options returns null for it, and onOK turns
        // "NoLimit" back into null.
        subTaxonListMinRank_.addItem("NoLimit");
        subTaxonListMinRank_.addItem("Species");
        subTaxonListMinRank_.addItem("Genus");
        subTaxonListMinRank_.addItem("Subfamily");
        subTaxonListMinRank_.addItem("Family");
        subTaxonListMinRank_.addItem("Order");
        String minRank = options_.getSubTaxonListMinRankStr();
        if (minRank != null) subTaxonListMinRank_.setSelectedItem(minRank); else subTaxonListMinRank_.setSelectedItem("NoLimit");

        checkListManager_ = new CheckListManager(optionList_);
        // Builds the managed-by strings once, before the list rows are formatted, since both the
        // width pass and the row text use them.
        if (managedSitesCalculator_ == null) {
            managedSitesCalculator_ = new ManagedSitesCalculator();
            managedSitesCalculator_.calc();
        }
        // First pass finds the widest value in each of the three text columns so the second pass
        // can pad every row to the same column starts.
        int siteTokenMaxLength = 0;
        int managedWikiSitesMaxLength = 0;
        int managedBySitesMaxLength = 0;
        for (final SiteThread st: threads_) {
            final int siteTokenLength = st.getSiteToken().length();
            if (siteTokenLength > siteTokenMaxLength) siteTokenMaxLength = siteTokenLength;
            final int managedWikiSitesLength = st.getManagedWikiSitesString().length();
            if (managedWikiSitesLength > managedWikiSitesMaxLength) managedWikiSitesMaxLength = managedWikiSitesLength;
            final int managedBySitesLength = managedSitesCalculator_.getManagedBySites(st).length();
            if (managedBySitesLength > managedBySitesMaxLength) managedBySitesMaxLength = managedBySitesLength;
        }
        ArrayList<String> list = new ArrayList<String>(threads_.length);
        for (final SiteThread st: threads_) {
            final String managedWikiSites = st.getManagedWikiSitesString();
            final String managedBySites = managedSitesCalculator_.getManagedBySites(st);
            // Each column is padded to its widest value plus one space. For example, with a widest
            // token of 6 characters, a 4-character token gets 6-4+1 = 3 spaces. Math.max keeps the
            // count at zero or above.
            list.add(st.getSiteToken() + lotOfSpaces.substring(0, Math.max(0, siteTokenMaxLength-st.getSiteToken().length()+1)) +
                       managedWikiSites + lotOfSpaces.substring(0, Math.max(0, managedWikiSitesMaxLength-managedWikiSites.length()+1)) +
                       managedBySites + lotOfSpaces.substring(0, Math.max(0, managedBySitesMaxLength-managedBySites.length()+1)) +
                        st.getDescription());
        }
        String[] threadsTokens = new String[threads_.length];
        threadsTokens = list.toArray(threadsTokens);
        // The rows line up only because the list uses a fixed-width font, set in $$$setupUI$$$.
        optionList_.setListData(threadsTokens);
        // Checks each row whose thread is activated in Options; row index and thread position
        // advance together.
        int pos = 0;
        for (final SiteThread st: threads_) {
            if (options_.isSiteThreadActivated(st)) checkListManager_.getSelectionModel().addSelectionInterval(pos, pos); else checkListManager_.getSelectionModel().removeSelectionInterval(pos, pos);
            pos++;
        }

        // Second check list, one row per Options.WikiSite in enum order, showing its long name;
        // onOK reads the rows back in the same enum order.
        wikiSitesCheckListManager_ = new CheckListManager(wikiSitesList_);
        list = new ArrayList<String>(threads_.length);
        for (final Options.WikiSite ws: Options.WikiSite.values()) list.add(ws.longName_);
        String[] wikiSites = new String[list.size()];
        wikiSites = list.toArray(wikiSites);
        wikiSitesList_.setListData(wikiSites);
        pos = 0;
        for (final Options.WikiSite ws: Options.WikiSite.values()) {
            if (options_.isWikiSiteActivated(ws)) wikiSitesCheckListManager_.getSelectionModel().addSelectionInterval(pos, pos); else wikiSitesCheckListManager_.getSelectionModel().removeSelectionInterval(pos, pos);
            pos++;
        }
    }

    /**
     * Builds one "managed by" text per thread: the short tokens of the other threads that register
     * the thread as one they manage, each followed by an optional comment in parentheses.
     */
    private class ManagedSitesCalculator {
        /**
         * Filled by calc in the order of Request.getThreads(); getManagedBySites reads it by the
         * thread's result priority.
         */
        ArrayList<String> listManagedBy_ = new ArrayList<String>(threads_.length);

        /**
         * Returns the text before the first space, or null when there is no space or the name
         * starts with one.
         */
        final String getFirstToken(String name) {
            final int pos = name.indexOf(" ");
            if (pos > 0) return name.substring(0, pos).trim();
            return null;
        }

        /**
         * Returns the text after the first space, trimmed, under the same null rule as
         * getFirstToken.
         */
        final String getSecondToken(String name) {
            final int pos = name.indexOf(" ");
            if (pos > 0) return name.substring(pos+1).trim();
            return null;
        }

        /**
         * Two passes: the first inverts "thread X manages Y with comment C" into a map from Y's
         * result priority to the managing threads; the second turns each entry into a display
         * string.
         */
        void calc() {
            final HashMap<SiteThread, String> managedSites = new HashMap<SiteThread, String>();
            final HashMap<Integer, TreeMap<String, SiteThreadAndComment>> listManagedBy = new HashMap<Integer, TreeMap<String, SiteThreadAndComment>>(threads_.length);
            final SiteThread[] threads = Request.getThreads();
            boolean speciesFileHasBeenManaged = false;
            for (final SiteThread mainST: threads) {
                // The map is reused for each managing thread, so it is cleared before
                // fillWithManagedSites adds that thread's entries.
                managedSites.clear();
                final boolean speciesFileIsCurrentlyManaged = mainST instanceof SiteThreadSpeciesFiles;
                // Only the first SiteThreadSpeciesFiles instance found contributes; later ones are
                // skipped so the group shows up as a single "SpeciesFile" entry.
                if ( ! speciesFileIsCurrentlyManaged || ! speciesFileHasBeenManaged) {
                    mainST.fillWithManagedSites(managedSites);
                    for (final SiteThread managedST: managedSites.keySet()) {
                        // Managed threads are grouped by result priority, and each group's map is
                        // created the first time that priority appears.
                        TreeMap<String, SiteThreadAndComment> managedBy = listManagedBy.get(managedST.getResultPriority());
                        if (managedBy == null) {
                            managedBy = new TreeMap<String, SiteThreadAndComment>();
                            listManagedBy.put(managedST.getResultPriority(), managedBy);
                        }
                        final String siteToken = speciesFileIsCurrentlyManaged ? "SpeciesFile" : mainST.getSiteToken();
                        // The TreeMap is keyed by the managing thread's token, so the entries come
                        // out sorted by token, and a second entry with the same token replaces the
                        // first.
                        managedBy.put(siteToken, new SiteThreadAndComment(mainST, managedSites.get(managedST)));
                    }
                    speciesFileHasBeenManaged |= speciesFileIsCurrentlyManaged;
                }
            }
            for (final SiteThread st: threads) {
                TreeMap<String, SiteThreadAndComment> managedBy = listManagedBy.get(st.getResultPriority());
                String managedByStr = null;
                // A thread that no other thread manages gets an empty string, which keeps its list
                // column blank but aligned.
                if (managedBy == null) {
                    managedByStr = "";
                } else {
                    final StringBuilder managedBySB = new StringBuilder();
                    String previousSiteShortTokenFirstToken = null;
                    for (final SiteThreadAndComment st2: managedBy.values()) {
                        final boolean speciesFileIsCurrentlyManaged = st2.siteThread_ instanceof SiteThreadSpeciesFiles;

                        final String siteToken = speciesFileIsCurrentlyManaged ? "SpeciesFile" : st2.siteThread_.getSiteShortToken();
                        final String siteShortTokenFirstToken = getFirstToken(siteToken);
                        // When an entry's first word matches the previous entry's first word,
                        // ignoring case, only its second word is appended with no space. For
                        // example, "Ab 1" followed by "Ab 2" gives "Ab 12".
                        if (siteShortTokenFirstToken != null && previousSiteShortTokenFirstToken != null && previousSiteShortTokenFirstToken.equalsIgnoreCase(siteShortTokenFirstToken)) {
                            managedBySB.append(getSecondToken(siteToken));
                        } else {
                            if (managedBySB.length() > 0) managedBySB.append(" ");
                            managedBySB.append(siteToken);
                        }
                        // A non-null comment is appended right after the token, giving for example
                        // "Ab 1(note)".
                        if (st2.comment_ != null ) {
                            managedBySB.append("(");
                            managedBySB.append(st2.comment_);
                            managedBySB.append(")");
                        }
                        previousSiteShortTokenFirstToken = siteShortTokenFirstToken;
                    }
                    managedByStr = managedBySB.toString();
                }
                // One string is appended per thread, including empty ones, so the list length
                // equals the thread count.
                listManagedBy_.add(managedByStr);
            }
        }

        /**
         * Returns the string stored at the thread's result-priority index in listManagedBy_.
         */
        String getManagedBySites(final SiteThread st) {
            return listManagedBy_.get(st.getResultPriority());
        }
    }

    /**
     * Copies every widget back into Options, saves, and then checks the proxy before closing. The
     * two selection loops use the same index order the constructor used to fill the lists.
     */
    private void onOK() {
        int pos = 0;
        for (final SiteThread st: threads_) {
            options_.setSiteThreadActivated(st, checkListManager_.getSelectionModel().isSelectedIndex(pos));
            pos++;
        }
        pos = 0;
        for (final Options.WikiSite ws: Options.WikiSite.values()) {
            options_.setWikiSiteActivated(ws, wikiSitesCheckListManager_.getSelectionModel().isSelectedIndex(pos));
            pos++;
        }
        final String proxyAddress = proxyAddressTextField_.getText().trim();
        final String proxyPort = proxyPortTextField_.getText().trim();
        final String proxyType = (String)proxyTypeComboBox_.getSelectedItem();
        options_.setProxyData(proxyAddress, proxyPort, proxyType);
        final Object subTaxonListMaxDepth = subTaxonListMaxDepth_.getValue();
        final Object subTaxonListMaxSize = subTaxonListMaxSize_.getValue();
        String subTaxonListMinRank = (String) subTaxonListMinRank_.getSelectedItem();
        // Turns the "NoLimit" choice back into null, the value Options already uses for no minimum
        // rank when the dialog opens.
        if (subTaxonListMinRank != null && subTaxonListMinRank.equalsIgnoreCase("NoLimit")) subTaxonListMinRank = null;
        // The spinner values are passed on as plain Objects; Options receives them as the spinners
        // return them.
        options_.setSubTaxonListParams(subTaxonListMaxDepth, subTaxonListMaxSize, subTaxonListMinRank);
        final String fishBaseMirror = (String)fishBaseMirrorComboBox_.getSelectedItem();
        options_.setFishBaseMirror(fishBaseMirror);

        options_.setTraceOn(activateTracesCheckBox_.isSelected());
        options_.setAddLinksInSubspeciesList(addLinksInSubspeciesCheckBox_.isSelected());
        options_.setRestrictTaxoboxPhyloToBotanic(restrictTaxoboxPhyloToBotanicCheckBox_.isSelected());
        options_.setBringToFront(bringToFrontCheckBox_.isSelected());

        // Options are saved before the proxy is built, so the values are stored even if building
        // the proxy fails below.
        options_.save();
        try {
            // If getProxy throws an IOException, dispose is skipped and the dialog stays open
            // showing the error, so the user can correct the proxy fields and press OK again.
            final Proxy proxy = options_.getProxy();
            if (log_) {
                // A DIRECT proxy type is logged as "No Proxy"; any other proxy is printed as its
                // string form, and only when logging was requested.
                if (proxy.type() == Proxy.Type.DIRECT) {
                    System.err.println("No Proxy");
                } else{
                    System.err.println("Proxy " + proxy.toString());
                }
            }
            dispose();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "ERROR: " + e.getMessage());
        }
    }

    /**
     * Closes the dialog without writing anything to Options, so all edits made in it are dropped.
     */
    private void onCancel() {
        dispose();
    }

    /**
     * Standalone launcher with a fresh Options and logging on; because the dialog is modal,
     * setVisible blocks until it is disposed, then the process exits.
     */
    public static void main(String[] args) {
        final OptionDialog dialog = new OptionDialog(null, new Options(), true);
        dialog.pack();
        dialog.setVisible(true);
        System.exit(0);
    }

    /**
     * Builds the component tree with the IntelliJ grid layout. GridConstraints arguments are row,
     * column, row span, column span, anchor, fill, horizontal and vertical size policy, then
     * minimum, preferred and maximum size.
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        // Two rows: the options panel at row 0 and the button bar at row 1.
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));

        final JPanel buttonsPanel = new JPanel();
        // Six columns: Unselect All, Select All, Only ITIS, Select All Commons, a stretching
        // spacer, then OK and Cancel pushed to the right.
        buttonsPanel.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(buttonsPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
        final JPanel okCancelPanel = new JPanel();
        // The true flag gives OK and Cancel the same width.
        okCancelPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        buttonsPanel.add(okCancelPanel, new GridConstraints(0, 5, 1, 1, 0, 3, 3, 3, null, null, null));
        buttonOK = new JButton();
        buttonOK.setText("OK");
        okCancelPanel.add(buttonOK, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        buttonCancel = new JButton();
        buttonCancel.setText("Cancel");
        okCancelPanel.add(buttonCancel, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        unselectAllButton_ = new JButton();
        unselectAllButton_.setText("Unselect All");
        unselectAllButton_.setMnemonic('U');
        unselectAllButton_.setDisplayedMnemonicIndex(0);
        buttonsPanel.add(unselectAllButton_, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        selectAllButton_ = new JButton();
        selectAllButton_.setText("Select All");
        selectAllButton_.setMnemonic('S');
        selectAllButton_.setDisplayedMnemonicIndex(0);
        buttonsPanel.add(selectAllButton_, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
        // The spacer's size policy lets it grow, taking the free width so the OK/Cancel pair stays
        // at the right edge.
        buttonsPanel.add(new Spacer(), new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
        onlyITISButton_ = new JButton();
        onlyITISButton_.setText("Only ITIS");
        onlyITISButton_.setMnemonic('O');
        onlyITISButton_.setDisplayedMnemonicIndex(0);
        buttonsPanel.add(onlyITISButton_, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
        selectAllForCommonsButton_ = new JButton();
        selectAllForCommonsButton_.setText("Select All Commons");
        selectAllForCommonsButton_.setMnemonic('C');
        // Index 11 underlines the "C" of "Commons": "Select All " is 11 characters long, so the C
        // is the 12th character.
        selectAllForCommonsButton_.setDisplayedMnemonicIndex(11);
        buttonsPanel.add(selectAllForCommonsButton_, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, null, null));

        final JPanel optionsPanel = new JPanel();
        // Rows 0 to 8 hold the labelled fields and check boxes, row 9 the wiki site list, and row
        // 10 the site thread list spanning all 4 columns.
        optionsPanel.setLayout(new GridLayoutManager(11, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(optionsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        proxyAddressTextField_ = new JTextField();
        optionsPanel.add(proxyAddressTextField_, new GridConstraints(0, 1, 1, 3, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        proxyTypeComboBox_ = new JComboBox<>();
        optionsPanel.add(proxyTypeComboBox_, new GridConstraints(2, 1, 1, 3, 8, 1, 2, 0, null, null, null));
        final JScrollPane optionScrollPane = new JScrollPane();
        // The scroll pane has a minimum height of 100 and can grow both ways, so extra dialog
        // space goes to the site thread list.
        optionsPanel.add(optionScrollPane, new GridConstraints(10, 0, 1, 4, 0, 3, 7, 7, new Dimension(-1, 100), null, null));
        optionList_ = new JList<>();
        final Font optionListFont = optionList_.getFont();
        // Switches to a fixed-width font while keeping the default style and size, which the space
        // padding of the list rows depends on.
        optionList_.setFont(new Font("Courier New", optionListFont.getStyle(), optionListFont.getSize()));
        optionScrollPane.setViewportView(optionList_);
        final JLabel proxyAddressLabel = new JLabel();
        proxyAddressLabel.setText("Proxy Name or Address");
        optionsPanel.add(proxyAddressLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel proxyTypeLabel = new JLabel();
        proxyTypeLabel.setText("Proxy Type");
        optionsPanel.add(proxyTypeLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        proxyPortTextField_ = new JTextField();
        optionsPanel.add(proxyPortTextField_, new GridConstraints(1, 1, 1, 3, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel proxyPortLabel = new JLabel();
        proxyPortLabel.setText("Proxy Port");
        optionsPanel.add(proxyPortLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        fishBaseMirrorComboBox_ = new JComboBox<>();
        optionsPanel.add(fishBaseMirrorComboBox_, new GridConstraints(3, 1, 1, 3, 8, 1, 2, 0, null, null, null));
        final JLabel fishBaseMirrorLabel = new JLabel();
        fishBaseMirrorLabel.setText("FishBase mirror");
        optionsPanel.add(fishBaseMirrorLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        wikiSitesList_ = new JList<>();
        // Starts with an empty model; the constructor later replaces the rows with setListData.
        wikiSitesList_.setModel(new DefaultListModel<>());
        optionsPanel.add(wikiSitesList_, new GridConstraints(9, 0, 1, 4, 0, 3, 2, 0, null, new Dimension(150, 50), null));
        bringToFrontCheckBox_ = new JCheckBox();
        bringToFrontCheckBox_.setToolTipText("When the search is finished, WBR will be brough to front if this option is activated (default: no)");
        bringToFrontCheckBox_.setText("Bring to Front when search finished");
        optionsPanel.add(bringToFrontCheckBox_, new GridConstraints(7, 2, 1, 1, 8, 0, 3, 0, null, null, null));
        final JLabel maxSizeLabel = new JLabel();
        maxSizeLabel.setText("SubTaxon list max size");
        maxSizeLabel.setToolTipText("0 or negative for infinit");
        optionsPanel.add(maxSizeLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        subTaxonListMaxSize_ = new JSpinner();
        subTaxonListMaxSize_.setToolTipText("0 or negative for infinit");
        optionsPanel.add(subTaxonListMaxSize_, new GridConstraints(5, 1, 1, 3, 8, 1, 6, 0, null, null, null));
        subTaxonListMinRank_ = new JComboBox<>();
        optionsPanel.add(subTaxonListMinRank_, new GridConstraints(6, 1, 1, 3, 8, 1, 2, 0, null, null, null));
        final JLabel minRankLabel = new JLabel();
        minRankLabel.setText("SubTaxon list min rank");
        minRankLabel.setToolTipText("0 or negative for infinit");
        optionsPanel.add(minRankLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel maxDepthLabel = new JLabel();
        maxDepthLabel.setText("SubTaxon list max depth");
        maxDepthLabel.setToolTipText("0 or negative for infinit");
        optionsPanel.add(maxDepthLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        subTaxonListMaxDepth_ = new JSpinner();
        subTaxonListMaxDepth_.setToolTipText("0 or negative for infinit");
        optionsPanel.add(subTaxonListMaxDepth_, new GridConstraints(4, 1, 1, 3, 8, 1, 6, 0, null, null, null));
        addLinksInSubspeciesCheckBox_ = new JCheckBox();
        addLinksInSubspeciesCheckBox_.setToolTipText("We should not encourage subspecies article creation (default: no)");
        addLinksInSubspeciesCheckBox_.setText("Add links in subspecies list (fr.wiki only)");
        optionsPanel.add(addLinksInSubspeciesCheckBox_, new GridConstraints(8, 2, 1, 1, 8, 0, 3, 0, null, null, null));
        restrictTaxoboxPhyloToBotanicCheckBox_ = new JCheckBox();
        restrictTaxoboxPhyloToBotanicCheckBox_.setToolTipText("Taxobox phylo is generated with NCBI that is interesting for botanic (default: no)");
        restrictTaxoboxPhyloToBotanicCheckBox_.setText("Restrict Taxobox phylo to botanic");
        optionsPanel.add(restrictTaxoboxPhyloToBotanicCheckBox_, new GridConstraints(8, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        activateTracesCheckBox_ = new JCheckBox();
        activateTracesCheckBox_.setToolTipText("Will create a trace.txt file containing debug information to help support (default: no)");
        activateTracesCheckBox_.setText("Activate Traces");
        optionsPanel.add(activateTracesCheckBox_, new GridConstraints(7, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    /**
     * Returns the panel built by $$$setupUI$$$, which is also the dialog's content pane.
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
