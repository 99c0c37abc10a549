/*
 * Fans a taxon search out to a fixed registry of site threads and gathers what they report into
 * one TreeMap per wiki site, keyed by integer position, so that getResults joins the pieces in
 * ascending key order. search or nonRegression clones each activated registry instance, configures
 * and starts the clone, and records it in startedThreadList_ and runningThreadSet_. The threads
 * call back displayFinalResult, displayFinalSynonyms, displayFinalError, resultSetFinalURL and
 * requestFinished. With a listener, the caller learns of progress and completion through
 * requestStep and requestFinished; without one, it must call join before reading results. Each
 * shared map is guarded by synchronizing on that map object.
 */
package fr.valmedor;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import fr.valmedor.Options.WikiSite;

/**
 * Starts the activated site threads for a search and collects their results,
 * errors and URLs by priority.
 */
public class Request implements SiteThreadListener {

	/**
	 * Set to true once the static initializer has numbered the registry instances.
	 */
	private static boolean threadsIsInitialized_ = false;
	/**
	 * Registry of main instances whose array index becomes their result priority; search and
	 * nonRegression start clones of these, never the instances themselves.
	 */
	private static final SiteThread[] threads_;

	/**
	 * Every clone that was actually started, in start order; its size is the completion target in
	 * requestFinished, and it is the set that join waits on and stop cancels.
	 */
	private final ArrayList<SiteThread> startedThreadList_ = new ArrayList<SiteThread>(40);
	/**
	 * Also the lock under which threads are started, so a thread that finishes early blocks in
	 * requestFinished until the whole batch is added, and it cannot see a startedThreadList_ size
	 * that is still growing.
	 */
	private final HashSet<SiteThread> runningThreadSet_ = new HashSet<SiteThread>(40); // Threads still running

	private final boolean log_;
	private final Proxy proxy_;
	@SuppressWarnings("unchecked")
	private final TreeMap<Integer, ResultEntryAbstract> resultListArray_[] = new TreeMap[WikiSite.values().length]; // Results by Priority
	/**
	 * Keyed by thread priority, so nonRegression can pair each started thread with its own error.
	 */
	private final TreeMap<Integer, String> resultFailureList_ = new TreeMap<Integer, String>(); // Errors by Priority
	/**
	 * Filled only when logging is on; several URLs for one priority are joined by newlines.
	 */
	private final TreeMap<Integer, String> resultUrlList_ = new TreeMap<Integer, String>(); // URLs by Priority
	/**
	 * Cleared by stop, which silences all later progress callbacks; join asserts it is null.
	 */
	private RequestListener requestListener_;
	private String searchedTaxon_ = null;
	private final Options options_;

	/**
	 * Builds maps only for the sites that are activated now; callbacks for other sites return
	 * early on the same activation check, so their null slots are not dereferenced there.
	 */
	public Request(Proxy proxy, boolean log, RequestListener listener, Options options) {
		super();
		log_ = log;
		proxy_ = proxy;
		requestListener_ = listener;
		options_ = options;

		for (Options.WikiSite ws : Options.WikiSite.values()) {
			resultListArray_[ws.ordinal()] = options.isWikiSiteActivated(ws) ? new TreeMap<Integer, ResultEntryAbstract>() : null;
		}
	}

	/**
	 * Synchronous test driver: starts one clone per stored non-regression request of each
	 * activated registry instance, waits for them, prints URLs, errors and the combined French
	 * result, prints a verdict line per clone, then totals, and finally clears the results. It
	 * calls join, so with assertions enabled the Request must have been built without a listener.
	 */
	public void nonRegression() {

		// Test clones get priorities from threads_.length upward: with N registry entries, the
		// first test gets N and the next N+1, so they never collide with registry priorities or
		// with each other.
		int priority = threads_.length;
		try {
			for (SiteThread st : threads_) {
				if (options_.isSiteThreadActivated(st)) {
					NonRegressionRequest[] nonRegressionRequests = st.getNonRegressionRequests();
					if (nonRegressionRequests != null) {
						// Held while starting, for the same reason as in search: completion
						// callbacks must not observe a partly filled thread list.
						synchronized (runningThreadSet_) {
							for (NonRegressionRequest nonRegressionRequest : nonRegressionRequests) {
								SiteThread st2 = (SiteThread) st.clone();
								st2.setNonRegressionRequest(nonRegressionRequest);
								st2.setRequest(this);
								// A clone is started only if one of its managed sites is activated
								// and shouldBeStarted agrees; otherwise it is dropped and never
								// counted as a test.
								if (getOptions().isWikiSiteActivated(st2.getManagedWikiSites()) && st2.shouldBeStarted()) {
									startedThreadList_.add(st2);
									runningThreadSet_.add(st2);
									st2.setResultPriority(priority++);
									st2.setLog(log_);
									st2.setProxy(proxy_);
									if (requestListener_ != null) {
										// The Request registers itself as thread listener only
										// when an outer listener exists to forward progress to.
										st2.setSiteThreadListener(this);
									}
									st2.start();
								}
							}
						}
					}
				}
			}
		} catch (CloneNotSupportedException e) {
		}

		// A clone failure leaves the outer loop at once; join still waits for every clone already
		// started.
		join();
		if (log_) {
			printSeparator("URLS:");
			System.out.print(getAllUrls());

			printSeparator("Errors:");
		}
		// Errors are always printed, while URLs are printed only when logging is on, which is also
		// the only case where they are recorded.
		System.out.print(getResultFailures());

		printSeparator("TotalResults:");
		// Only the French wiki output is printed and compared against the expected results.
		System.out.print(getResults(WikiSite.wikiFrance));

		printSeparator("NonRegression:");
		int failureCount = 0;
		int diffCount = 0;
		int urlDiffCount = 0;
		for (SiteThread st : startedThreadList_) {
			NonRegressionRequest nonRegressionRequest = st.getNonRegressionRequest();
			Integer prio = st.getResultPriority();
			// The result is null both when the French site is deactivated and when the clone
			// stored nothing at its priority.
			ResultEntryAbstract result = resultListArray_[WikiSite.wikiFrance.ordinal()] == null ? null : resultListArray_[WikiSite.wikiFrance.ordinal()].get(prio);
			String failure = resultFailureList_.get(prio);
			String url = resultUrlList_.get(prio);

			System.out.print(st.getSiteToken() + "(" + st.getSearchedTaxon() + "):");
			// No result: FAILED_OK if none was expected, otherwise a counted failure that shows
			// the stored error. A result where none was expected counts as a diff.
			if (result == null) {
				if (nonRegressionRequest.getResult() == null) {
					System.out.print(" FAILED_OK");
				} else {
					failureCount++;
					System.out.print(" FAILED (" + failure + ")");
				}
			} else if (nonRegressionRequest.getResult() == null) {
				diffCount++;
				System.out.print(" OK but should not");
			} else if (nonRegressionRequest.getRegex()) {
				if (result.getResult().matches(nonRegressionRequest.getResult())) {
					System.out.print(" OK");
					// No URL recorded but one expected prints BOF and is not counted; a URL that
					// does not match is counted separately in urlDiffCount.
					if (url == null) {
						if (nonRegressionRequest.getUrl() == null) {
							System.out.print(" OK");
						} else {
							System.out.print(" BOF");
						}
					} else if (url.matches(nonRegressionRequest.getUrl())) {
						System.out.print(" OK");
					} else {
						urlDiffCount++;
						System.out.print(" DIFF ('" + url + "' doesnt match '" + nonRegressionRequest.getUrl() + "')");
					}
				} else {
					diffCount++;
					System.out.print(" DIFF ('" + result.getResult() + "' "
							+ "doesnt match '" + nonRegressionRequest.getResult() + "')");
				}
			} else if (result.getResult().equals(nonRegressionRequest.getResult())) {
				System.out.print(" OK");
				if (url == null) {
					if (nonRegressionRequest.getUrl() == null) {
						System.out.print(" OK");
					} else {
						System.out.print(" BOF");
					}
				} else if (url.equals(nonRegressionRequest.getUrl())) {
					System.out.print(" OK");
				} else {
					urlDiffCount++;
					System.out.print(" DIFF ('" + url + "' != '" + nonRegressionRequest.getUrl() + "')");
				}
			} else {
				diffCount++;
				System.out.println("-----------------------------------------------------------------------");
				System.out.println("-------- DIFF. New value:");
				System.out.println(result.getResult());
				System.out.println("-------- Old Value:");
				System.out.println(nonRegressionRequest.getResult());
				System.out.println("-------- Diff at pos:");
				// A negative index is taken to mean that no differing position was found.
				int diffPos = StringUtils.diffIndex(result.getResult(), nonRegressionRequest.getResult());
				if (diffPos < 0) {
					System.out.println("no diff found");
				} else {
					// The window starts 20 characters before the first difference, clamped to 0,
					// and spans up to 60 characters. For example, a difference at 100 in a
					// 300-character value gives characters 80 to 140.
					diffPos = Math.max(diffPos - 20, 0);
					int maxPos = Math.min(diffPos + 60, result.getResult().length());
					// Equal bounds mean that the new value ends exactly at the window start, so
					// only the old value has text to show there.
					if (maxPos == diffPos) {
						System.out.println("Old value seems longer");
					} else {
						String newValue = result.getResult().substring(diffPos, maxPos);
						// The old value's window reuses the same start, with its end clamped to
						// the old value's own length.
						maxPos = Math.min(diffPos + 60, nonRegressionRequest.getResult().length());
						String oldValue = nonRegressionRequest.getResult().substring(diffPos, maxPos);
						// The header line ends in a 'v' at column 20, which sits above the first
						// differing character when that character is at least 20 characters in. It
						// is shown only for single-line windows, because a newline would break the
						// alignment.
						System.out.println(newValue.indexOf('\n') < 0 ? "- New value:        v" : "- New value:");
						System.out.println(newValue);
						System.out.println("- Old Value:");
						System.out.println(oldValue);
					}
				}
			}
			System.out.println();
		}

		if (log_) {
			printSeparator("");
		}
		// FAILED_OK and BOF outcomes do not add to any of the counters.
		System.out.println("RESULT: " + startedThreadList_.size() + " tests, " + failureCount + " failures, " + diffCount + " diff, " + urlDiffCount + " urldiff");
		// Only the result maps are emptied; the started thread list and the finished count stay as
		// they are.
		clearResult();
	}

	/**
	 * Pads the label with asterisks to 150 characters. An empty label yields "********** " plus a
	 * space, 12 characters, then 138 asterisks, while a label of 138 characters or more gets no
	 * padding.
	 */
	private void printSeparator(String label) {
		StringBuilder sb = new StringBuilder(100);

		sb.append("********** ").append(label).append(" ");
		while (sb.length() < 150) {
			sb.append("*");
		}
		System.out.println(sb.toString());
	}

	/**
	 * Starts the search asynchronously and returns whether any thread is in startedThreadList_.
	 * That list is not reset here, so clones from earlier calls on the same Request still count.
	 */
	public boolean search(final String taxon, final SiteThread.TYPE type, final SiteThread.Rank rank) {

		searchedTaxon_ = taxon;

		synchronized (runningThreadSet_) {
			for (SiteThread st : threads_) {
				if (options_.isSiteThreadActivated(st)) {
					try {
						// Each search works on a fresh clone, leaving the registry instance
						// untouched; unlike nonRegression, a clone failure skips only that one
						// site.
						st = (SiteThread) st.clone();
					} catch (CloneNotSupportedException e) {
						continue;
					}
					st.setSearchedTaxon(taxon);
					st.setSearchedType(type);
					st.setSearchedRank(rank);
					st.setRequest(this);
					// Same start filter as in nonRegression. Priority is not set here, so the
					// clone keeps whatever it holds after cloning.
					if (getOptions().isWikiSiteActivated(st.getManagedWikiSites()) && st.shouldBeStarted()) {
						startedThreadList_.add(st);
						runningThreadSet_.add(st);
						st.setLog(log_);
						st.setProxy(proxy_);
						if (requestListener_ != null) {
							st.setSiteThreadListener(this);
						}
						st.start();
					}
				}
			}
		}
		// True if at least one thread was started; without a listener, the caller then uses join
		// to wait for the results.
		return startedThreadList_.size() > 0;
	}

	/**
	 * Wait for all threads to finish
	 */
	public void join() {
		// Meant for use without a listener, since with one, completion arrives through
		// requestFinished. An interrupted join is ignored and the loop moves on to the next
		// thread.
		assert requestListener_ == null;
		for (SiteThread st : startedThreadList_) {
			try {
				st.join();
			} catch (InterruptedException e) {
			}
		}
		if (log_) {
			System.err.println("All request are finished!");
		}

	}

	/*****************************************************************************
	 * Threads communication methods
	 *****************************************************************************/
	public void displayFinalError(Integer priority, final String siteToken, final String searchedTaxon, final String error) {
		// A later error for the same priority replaces the earlier one.
		synchronized (resultFailureList_) {
			resultFailureList_.put(priority, siteToken + "(" + searchedTaxon + "): " + error);
		}
	}

	/**
	 * Stores a result at the given position, adding the external links
	 * separator when asked for.
	 */

	public void displayFinalResult(WikiSite ws, Integer position, final String result, boolean needsReferenceSeparator, int priority) {

		// Returning here for a deactivated site also keeps the null map slot from being touched.
		if (!options_.isWikiSiteActivated(ws))
			return;

		synchronized (resultListArray_) {
			// A second report at the same position goes to the existing entry's add with its
			// priority, instead of creating a new entry.
			ResultEntryAbstract previousResult = resultListArray_[ws.ordinal()].get(position);
			if (previousResult != null) {
				previousResult.add(result, priority);
			} else {
				previousResult = new ResultEntryPrioritizedString(result, priority);
				resultListArray_[ws.ordinal()].put(position, previousResult);
			}
			// The section heading is put at the external-link separator's registry priority, with
			// entry priority -2. Repeated requests simply replace it, so it appears once.
			if (needsReferenceSeparator && ws == WikiSite.wikiFrance) {
				resultListArray_[ws.ordinal()].put(SiteThreadExternalLinkSeparator.getMainInstance().getResultPriority(),
						new ResultEntryPrioritizedString("\n== Liens externes ==", -2));
			}
			if (needsReferenceSeparator && ws == WikiSite.wikiSpecies) {
				resultListArray_[ws.ordinal()].put(SiteThreadExternalLinkSeparator.getMainInstance().getResultPriority(),
						new ResultEntryPrioritizedString("==References==", -2));
			}
		}
	}

	/**
	 * Adds synonyms to the sorted list stored at the given position.
	 */

	public void displayFinalSynonyms(WikiSite ws, Integer position, ArrayList<String> result, String prefix) {

		if (!options_.isWikiSiteActivated(ws))
			return;

		synchronized (resultListArray_) {
			ResultEntryAbstract previousResult = resultListArray_[ws.ordinal()].get(position);
			if (previousResult == null) {
				TreeMap<Integer, ResultEntryAbstract> treeMap = resultListArray_[ws.ordinal()];
				// Synonyms get template wrapping only at these two registry positions: the SN
				// position for Commons and the taxobox-synonyms position for French. Any other
				// position gets a bare sorted list with no line type.
				if (ws == WikiSite.wikiCommons
						&& position == SiteThreadSN.getMainInstance().getResultPriority()) {
					previousResult = new ResultEntrySortedList("{{SN\n", "\n}}", ResultLineWithSource.TYPE.CommonsSNSyn);
				} else if (ws == WikiSite.wikiFrance
						&& position == SiteThreadTaxoboxSynonyms.getMainInstance().getResultPriority()) {
					previousResult = new ResultEntrySortedList("{{Taxobox synonymes |\n", " }}", ResultLineWithSource.TYPE.FrTaxoboxSyn);
				} else {
					previousResult = new ResultEntrySortedList("", "", null);
				}
				treeMap.put(position, previousResult);
			}
			// Adds to a new or an existing list, so several threads can feed the same position.
			previousResult.addAll(result, prefix);
		}
	}

	/**
	 * Adds the "Notes et références" section to the French Wikipedia result
	 */
	public void enableNotesEtReferences() {
		// Added only when both the French site and the separator's own thread are activated; the
		// entry sits at that thread's registry priority.
		if (!options_.isWikiSiteActivated(WikiSite.wikiFrance))
			return;
		if (!options_.isSiteThreadActivated(SiteThreadNotesEtReferencesSeparator.getMainInstance())) {
			return;
		}
		synchronized (resultListArray_) {
			resultListArray_[WikiSite.wikiFrance.ordinal()].put(SiteThreadNotesEtReferencesSeparator.getMainInstance().getResultPriority(), new ResultEntryPrioritizedString("\n== Notes et références ==\n{{Références}}", -2));
		}
	}

	/**
	 * Lets callers pass a flag instead of branching themselves; false does nothing.
	 */
	public void enableNotesEtReferences(boolean isEnable) {
		if (!isEnable)
			return;
		enableNotesEtReferences();
	}

	/**
	 * Adds the sub taxa separator, or appends it to the existing one if not already there
	 */
	public void enableSubTaxaSeparator(StringBuilder separatorSB) {
		// If the separator already exists, the text is appended only when it is not yet contained
		// in it. For example, "A" plus "B" gives "AB", and adding "B" again leaves "AB".
		// String.contains accepts the StringBuilder directly as a CharSequence.
		if (!options_.isWikiSiteActivated(WikiSite.wikiFrance))
			return;
		if (!options_.isSiteThreadActivated(SiteThreadSubTaxonListSeparator.getMainInstance())) {
			return;
		}
		synchronized (resultListArray_) {
			TreeMap<Integer, ResultEntryAbstract> map = resultListArray_[WikiSite.wikiFrance.ordinal()];
			ResultEntryAbstract currentSeparator = map.get(SiteThreadSubTaxonListSeparator.getMainInstance()
					.getResultPriority());
			if (currentSeparator != null) {
				if (!currentSeparator.getResult().contains(separatorSB)) {
					currentSeparator.setResult(currentSeparator.getResult() + separatorSB.toString());
				}
			} else {
				currentSeparator = new ResultEntryPrioritizedString(separatorSB.toString(), -2);
				map.put(SiteThreadSubTaxonListSeparator.getMainInstance().getResultPriority(), currentSeparator);
			}
		}
	}

	/**
	 * Adds the opening and closing of the "Autres projets" template
	 */
	public void enableAutreProjetSeparator() {
		// The opening and closing entries are each gated by their own thread's activation, so
		// either one can appear alone.
		if (!options_.isWikiSiteActivated(WikiSite.wikiFrance))
			return;
		synchronized (resultListArray_) {
			if (options_.isSiteThreadActivated(SiteThreadAutresProjetsOpening.getMainInstance())) {
				resultListArray_[WikiSite.wikiFrance.ordinal()].put(
						SiteThreadAutresProjetsOpening.getMainInstance().getResultPriority(),
						new ResultEntryPrioritizedString("{{Autres projets", -2));
			}
			if (options_.isSiteThreadActivated(SiteThreadAutresProjetsClosing.getMainInstance())) {
				resultListArray_[WikiSite.wikiFrance.ordinal()].put(
						SiteThreadAutresProjetsClosing.getMainInstance().getResultPriority(),
						new ResultEntryPrioritizedString("}}", -2));
			}
		}
	}

	/**
	 * Adds the taxobox end
	 */
	public void enableTaxoboxFin() {
		// Same double gating as the other separators, at the taxobox-end thread's priority.
		if (!options_.isWikiSiteActivated(WikiSite.wikiFrance))
			return;
		if (!options_.isSiteThreadActivated(SiteThreadTaxoboxEnd.getMainInstance())) {
			return;
		}
		synchronized (resultListArray_) {
			resultListArray_[WikiSite.wikiFrance.ordinal()].put(SiteThreadTaxoboxEnd.getMainInstance().getResultPriority(),
					new ResultEntryPrioritizedString("{{Taxobox fin}}", -2));
		}
	}

	/**
	 * For example, "u1" and then "u2" at priority 5 are stored as "u1\nu2"; when logging is off,
	 * nothing is kept.
	 */
	public void resultSetFinalURL(Integer priority, String url) {
		if (log_) {
			synchronized (resultUrlList_) {
				String previousUrl = resultUrlList_.get(priority);
				if (previousUrl != null) {
					url = previousUrl + '\n' + url;
				}
				resultUrlList_.put(priority, url);
			}
		}
	}

	/*****************************************************************************
	 * Accessors section
	 *****************************************************************************/
	int getResultCount() {
		// The number of filled positions in the French map, or 0 when that site is deactivated.
		return resultListArray_[WikiSite.wikiFrance.ordinal()] == null ? 0 : resultListArray_[WikiSite.wikiFrance.ordinal()].size();
	}

	/**
	 * Returns null for a deactivated or empty site. Every entry is followed by a newline, in key
	 * order.
	 */
	public String getResults(Options.WikiSite ws) {
		StringBuilder buf = new StringBuilder();
		synchronized (resultListArray_) {
			TreeMap<Integer, ResultEntryAbstract> treeMap = resultListArray_[ws.ordinal()];
			if (treeMap == null || treeMap.size() == 0) {
				return null;
			}
			// Taken before fusing, because the blank-line rule below compares entries by identity.
			ResultEntryAbstract taxonavigationAuthorityValue = treeMap.get(SiteThreadTaxonavigationAuthority.getMainInstance()
					.getResultPriority());
			if (ws == WikiSite.wikiCommons) {
				// Fusing rewrites and removes entries in the stored map itself, so the merge
				// persists after this call.
				fuseSources(treeMap);
			}
			for (ResultEntryAbstract value : treeMap.values()) {
				// For Commons, a blank line separates entries, except before the authority entry,
				// which stays attached to the line above. For example, A then B gives "A\n\nB\n",
				// whereas other sites give "A\nB\n".
				if (ws == WikiSite.wikiCommons && value != taxonavigationAuthorityValue && buf.length() > 0) {
					buf.append('\n');
				}
				buf.append(value.getResult());
				buf.append('\n');
			}
		}
		return buf.toString();
	}

	/**
	 * Merges lines that differ only by their source into one line listing all sources
	 */
	static void fuseSources(TreeMap<Integer, ResultEntryAbstract> treeMap) {
		// For each entry whose text parses as a Commons taxa line, later entries that differ only
		// in source are merged into it and marked for deletion. Removals and rewrites are applied
		// after the scan, because changing a TreeMap while iterating over its entrySet throws
		// ConcurrentModificationException.
		TreeMap<Integer, ResultLineWithSource> toModifyTreeMap = new TreeMap<Integer, ResultLineWithSource>();
		HashSet<Integer> toDeleteSet = new HashSet<Integer>();
		for (Map.Entry<Integer, ResultEntryAbstract> value1 : treeMap.entrySet()) {
			// Entries already merged into an earlier line are skipped, both as the outer and as
			// the inner line.
			if (toDeleteSet.contains(value1.getKey())) {
				continue;
			}
			String line1 = value1.getValue().getResult();
			ResultLineWithSource matchingLine1 = ResultLineWithSource.extractSourceFromLine(line1,
					ResultLineWithSource.TYPE.CommonsTaxaGeneraSpecies);
			if (matchingLine1 == null) {
				continue;
			}
			// The inner loop skips every entry up to and including value1, so each pair is
			// compared once, with the earlier key absorbing the later one.
			boolean reachedValue1 = false;
			for (Map.Entry<Integer, ResultEntryAbstract> value2 : treeMap.entrySet()) {
				if (toDeleteSet.contains(value2.getKey())) {
					continue;
				}
				if (!reachedValue1) {
					// Identity comparison works because TreeMap's entry iterator returns the map's
					// own entry nodes on each pass.
					if (value1 == value2) {
						reachedValue1 = true;
					}
					continue;
				}
				String line2 = value2.getValue().getResult();
				ResultLineWithSource matchingLine2 = ResultLineWithSource.extractSourceFromLine(line2,
						ResultLineWithSource.TYPE.CommonsTaxaGeneraSpecies);
				if (matchingLine2 != null && matchingLine1.equalsExceptSource(matchingLine2)) {
					matchingLine1.appendSource(matchingLine2);
					// matchingLine1 keeps accumulating sources across matches; putting it again
					// under the same key just keeps the latest state.
					toModifyTreeMap.put(value1.getKey(), matchingLine1);
					toDeleteSet.add(value2.getKey());
				}
			}
		}
		for (Integer value : toDeleteSet) {
			treeMap.remove(value);
		}
		for (Map.Entry<Integer, ResultLineWithSource> entry1 : toModifyTreeMap.entrySet()) {
			// The existing entry object is kept, and only its text is replaced by the merged line.
			ResultEntryAbstract resultEntryAbstract = treeMap.get(entry1.getKey());
			resultEntryAbstract.setResult(entry1.getValue().getResult());
		}

	}

	/**
	 * Indexed by WikiSite ordinal, with null slots for deactivated or empty sites.
	 */
	public String[] getResults() {
		String[] results = new String[Options.WikiSite.values().length];
		for (Options.WikiSite ws : Options.WikiSite.values()) {
			results[ws.ordinal()] = getResults(ws);
		}
		return results;
	}

	/**
	 * Errors in priority order, one per line.
	 */
	String getResultFailures() {
		StringBuilder buf = new StringBuilder();
		synchronized (resultFailureList_) {
			for (String value : resultFailureList_.values()) {
				buf.append(value);
				buf.append('\n');
			}
		}
		return buf.toString();
	}

	/**
	 * URLs in priority order, one entry per line; an entry may itself contain several lines.
	 */
	public String getAllUrls() {
		StringBuilder buf = new StringBuilder();
		synchronized (resultUrlList_) {
			for (String value : resultUrlList_.values()) {
				buf.append(value);
				buf.append('\n');
			}
		}
		return buf.toString();
	}

	/**
	 * Empties the maps but keeps deactivated sites as null, and leaves the thread lists and
	 * finishedThread_ untouched.
	 */
	public void clearResult() {
		synchronized (resultListArray_) {
			for (Options.WikiSite ws : Options.WikiSite.values()) {
				if (resultListArray_[ws.ordinal()] != null) {
					resultListArray_[ws.ordinal()].clear();
				}
			}
		}
		synchronized (resultFailureList_) {
			resultFailureList_.clear();
		}
		synchronized (resultUrlList_) {
			resultUrlList_.clear();
		}
	}

	String getSearchedTaxon() {
		return searchedTaxon_;
	}

	Options getOptions() {
		return options_;
	}

	ArrayList<SiteThread> getStartedThreadList() {
		return startedThreadList_;
	}

	public static SiteThread[] getThreads() {
		return threads_;
	}

	/**
	 * Counts the completion callbacks received; it is updated under the runningThreadSet_ lock and
	 * is not reset by clearResult.
	 */
	int finishedThread_ = 0;

	// Each main instance gets its index in this list as result priority
	static {
		// Reordering or inserting an entry shifts the priority of every entry after it, which
		// moves the keys that displayFinalSynonyms and the separator methods look up through
		// getMainInstance().getResultPriority().
		threads_ = new SiteThread[] { SiteThreadTaxobox.getMainInstance(), SiteThreadTaxoboxTaxon.getMainInstance(),
				SiteThreadNCBITaxobox.getMainInstance(), SiteThreadTaxoboxSynonyms.getMainInstance(),
				SiteThreadTaxoboxIUCN.getMainInstance(), SiteThreadTaxoboxCITES.getMainInstance(),
				SiteThreadTaxoboxEnd.getMainInstance(), SiteThreadTaxonavigation.getMainInstance(),
				SiteThreadTaxonavigationAuthority.getMainInstance(), SiteThreadWikispeciesLink.getMainInstance(),
				SiteThreadSN.getMainInstance(), SiteThreadVN.getMainInstance(),
				SiteThreadSubTaxonListSeparator.getMainInstance(), SiteThreadAlgaeBaseSubTaxonList.getMainInstance(),
				SiteThreadAPGIIIRCSubTaxonList.getMainInstance(), SiteThreadAPWebsiteSubTaxonList.getMainInstance(),
				SiteThreadAmphibiawebSubTaxonList.getMainInstance(), SiteThreadASWSubTaxonList.getMainInstance(),
				SiteThreadBioLibSubTaxonList.getMainInstance(), SiteThreadCatalogueofLifeSubTaxonList.getMainInstance(),
				SiteThreadDeltaAngioSubTaxonList.getMainInstance(), SiteThreadFishBaseSubTaxonList.getMainInstance(),
				SiteThreadFungorumSubTaxonList.getMainInstance(), SiteThreadGRINSubTaxonList.getMainInstance(),
				SiteThreadIOCSubTaxonList.getMainInstance(), SiteThreadITISSubTaxonList.getMainInstance(),
				SiteThreadKewSubTaxonList.getMainInstance(), SiteThreadMSWSubTaxonList.getMainInstance(),
				SiteThreadNCBISubTaxonList.getMainInstance(), SiteThreadOrthopteraSFSubTaxonList.getMainInstance(),
				SiteThreadReptileDBSubTaxonList.getMainInstance(), SiteThreadThePlantListSubTaxonList.getMainInstance(),
				SiteThreadTPDBSubTaxonList.getMainInstance(), SiteThreadTropicosSubTaxonList.getMainInstance(),
				SiteThreadWRMSSubTaxonList.getMainInstance(), SiteThreadWSCSubTaxonList.getMainInstance(),
				SiteThreadSingle.getMainInstance(), SiteThreadTypeSpecimen.getMainInstance(),
				SiteThreadNotesEtReferencesSeparator.getMainInstance(),
				SiteThreadExternalLinkSeparator.getMainInstance(), SiteThreadAutresProjetsOpening.getMainInstance(),
				SiteThreadAutresProjetsWikicommons.getMainInstance(),
				SiteThreadAutresProjetsWikispecies.getMainInstance(), SiteThreadAutresProjetsClosing.getMainInstance(),
				SiteThreadADW.getMainInstance(), SiteThreadAlgaeBaseEspece.getMainInstance(),
				SiteThreadAlgaeBaseGenre.getMainInstance(), SiteThreadAlgaeBaseTaxon.getMainInstance(),
				SiteThreadAluka.getMainInstance(), SiteThreadAmphibiawebEspece.getMainInstance(),
				SiteThreadAmphibiawebFamille.getMainInstance(), SiteThreadAmphibiawebGenre.getMainInstance(),
				SiteThreadAmphibiawebSousFamille.getMainInstance(), SiteThreadAPGIIIRC.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.AphidSF),
				SiteThreadAPWebsite.getMainInstance(), SiteThreadAquabase.getMainInstance(),
				SiteThreadARKive.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.ArthropodaSF),
				SiteThreadASW.getMainInstance(), SiteThreadAvibase.getMainInstance(),
				SiteThreadBellesFleursDeFrance.getMainInstance0(), SiteThreadBellesFleursDeFrance.getMainInstance1(),
				SiteThreadBioLib.getMainInstance(), SiteThreadBrainmuseum.getMainInstance(),
				SiteThreadCatalogueofLife.getMainInstance(), SiteThreadCITESEspece.getMainInstance(),
				SiteThreadCITESfr.getMainInstance(), SiteThreadCITESGenreOrFamille.getMainInstanceFamille(),
				SiteThreadCITESGenreOrFamille.getMainInstanceGenre(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.CockroachSF),
				SiteThreadCOI.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.ColeorrhynchaSF),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.CoreoideaSF),
				SiteThreadDeltaAngio.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.DermapteraSF),
				SiteThreadDORIS.getMainInstance(), SiteThreadEFloras.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.EmbiopteraSF),
				SiteThreadFauneur.getMainInstance(), SiteThreadFishBaseEspece.getMainInstance(),
				SiteThreadFishBaseFamille.getMainInstance(), SiteThreadFishBaseGenre.getMainInstance(),
				SiteThreadFishBaseOrdre.getMainInstance(), SiteThreadFlorabase.getMainInstance(),
				SiteThreadFungorum.getMainInstanceEspece(), SiteThreadFungorum.getMainInstanceFamille(),
				SiteThreadFungorum.getMainInstanceGenre(), SiteThreadFungorum.getMainInstanceSuperfamille(),
				SiteThreadGekkotaEspece.getMainInstance(), SiteThreadGekkotaSousFamilleOrGenre.getMainInstance(),
				SiteThreadGISD.getMainInstance(), SiteThreadGRINEspece.getMainInstance(),
				SiteThreadGRINGenreOrFamille.getMainInstanceFamille(),
				SiteThreadGRINGenreOrFamille.getMainInstanceGenre(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.GrylloblattodeaSF),
				SiteThreadINPN.getMainInstance(), SiteThreadIOC.getMainInstance(), SiteThreadITIS.getMainInstance(),
				SiteThreadIUCN.getMainInstance(), SiteThreadIUCNList.getMainInstance(), SiteThreadKew.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.MantodeaSF),
				SiteThreadMobotPhotoFamille.getMainInstance(), SiteThreadMSW.getMainInstance(),
				SiteThreadMycoBank.getMainInstance(), SiteThreadNAMEspece.getMainInstance(),
				SiteThreadNAMNonEspece.getMainInstance(), SiteThreadNCBI.getMainInstance(),
				SiteThreadOiseaux.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.OrthopteraSF),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.ParaneopteraSF),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.PhasmidaSF),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.PlecopteraSF),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.PolyneopteraSF),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.PsocodeaSF),
				SiteThreadReptileDBEspece.getMainInstance(), SiteThreadReptileDBFamille.getMainInstance(),
				SiteThreadReptileDBGenre.getMainInstance(), SiteThreadSeaLifeBaseEspece.getMainInstance(),
				SiteThreadSeaSlugForum.getMainInstance(), SiteThreadTelaAntilles.getMainInstance(),
				SiteThreadTelaMetroAndReunionEspece.getMainInstanceTelaMetro(),
				SiteThreadTelaMetroAndReunionEspece.getMainInstanceTelaReunion(),
				SiteThreadTelaMetroAndReunionGenreEtFamille.getMainInstanceTelaMetro(),
				SiteThreadTelaMetroAndReunionGenreEtFamille.getMainInstanceTelaReunion(),
				SiteThreadThePlantList.getMainInstance(), SiteThreadTolweb.getMainInstance(),
				SiteThreadTOTW.getMainInstance(), SiteThreadTPDB.getMainInstance(),
				SiteThreadTropicos.getMainInstance(), SiteThreadUBIO.getMainInstance(), SiteThreadUEDirectiveOiseaux.getMainInstance(),
				SiteThreadUICN.getMainInstance(), SiteThreadUICNListe.getMainInstance(),
				SiteThreadWildherpsEspece.getMainInstance(), SiteThreadWildherpsOrderOrFamille.getMainInstance(),
				SiteThreadWRMS.getMainInstance(), SiteThreadWSC.getMainInstance(), SiteThreadZoonomen.getMainInstance(),
				SiteThreadSpeciesFiles.getMainSFInstance(SiteThreadSpeciesFiles.SITE.ZorapteraSF),
				SiteThreadCategory.getMainInstance(), SiteThreadWikipediaOthers.getMainInstance() };
		// For example, the first entry gets priority 0 and the second 1; nonRegression numbers its
		// clones from the array length upward.
		if (!threadsIsInitialized_) {
			int priority = 0;
			for (SiteThread st : threads_) {
				st.setResultPriority(priority++);
			}
			threadsIsInitialized_ = true;
		}
	}

	/**
	 * A null thread only refreshes the progress message without counting anything. The count, the
	 * snapshot and the message are built under the lock, and the listener is called outside it;
	 * copying requestListener_ to a local means a concurrent stop cannot null it between the check
	 * and the call.
	 */
	public void requestFinished(SiteThread siteThread) {
		String message = "";
		RequestListener listener;
		int finishedThread, startedThreadCount;
		synchronized (runningThreadSet_) {
			if (siteThread != null) {
				finishedThread_++;
				runningThreadSet_.remove(siteThread);
				if (log_) {
					System.err.println("INFO: " + siteThread.getSiteToken() + ": requestFinished: finishedThread=" + finishedThread_ + " startedThreadCount=" + startedThreadList_.size());
				}
			}
			listener = requestListener_;
			finishedThread = finishedThread_;
			startedThreadCount = startedThreadList_.size();
			if (listener != null) {
				// Names up to six remaining threads, such as "X, Y remaining"; with none left, the
				// message is just " remaining", and with more than six it is "Running".
				if (runningThreadSet_.size() <= 6) {
					message = "";
					for (SiteThread st : runningThreadSet_) {
						if (message.length() > 0) {
							message += ", ";
						}
						message += st.getSiteToken();
					}
					message += " remaining";
				} else {
					message = "Running";
				}
			}
		}
		if (listener != null) {
			listener.requestStep(this, finishedThread, startedThreadCount, message);
			// Completion fires when the count reaches the number of threads started.
			if (finishedThread == startedThreadCount) {
				listener.requestFinished(this);
				if (log_) {
					System.err.println("All request are finished!");
				}
			}
		}
	}

	/**
	 * Clearing the listener first stops further step and finished callbacks from reaching the
	 * caller; each started thread is then flagged as cancelled. It locks on the Request itself,
	 * not on runningThreadSet_.
	 */
	public synchronized void stop() {
		requestListener_ = null;
		for (SiteThread st : startedThreadList_) {
			st.setHasBeenCancelled();
		}
	}

	/**
	 * Self-check for fuseSources: six Commons lines form two groups that differ only in source.
	 * Keys 1 to 4 collapse into key 1 and keys 5 to 6 into key 5, with the sources joined by " &
	 * ". The output is laid out with the same blank-line separation that getResults uses for
	 * Commons.
	 */
	public static void autoTest() {
		TreeMap<Integer, ResultEntryAbstract> treeMap = new TreeMap<Integer, ResultEntryAbstract>();
		treeMap.put(1, new ResultEntryPrioritizedString(
			"* {{Species|P|remnas|biaculeatus|source=BioLib|accessdate=2016-07-07}}", 1));
		treeMap.put(2, new ResultEntryPrioritizedString(
			"* {{Species|P|remnas|biaculeatus|source=CatalogueOfLife|accessdate=2016-07-07}}", 1));
		treeMap.put(3, new ResultEntryPrioritizedString(
			"* {{Species|P|remnas|biaculeatus|source=FishBase|accessdate=2016-07-07}}", 1));
		treeMap.put(4,
			new ResultEntryPrioritizedString("* {{Species|P|remnas|biaculeatus|source=NCBI|accessdate=2016-07-07}}", 1));
		treeMap.put(5, new ResultEntryPrioritizedString(
			"* {{Taxa|superfamiliae|Trigonioidea|source=CatalogueOfLife|accessdate=2016-07-17}}", 1));
		treeMap.put(6,
			new ResultEntryPrioritizedString("* {{Taxa|superfamiliae|Trigonioidea|source=NCBI|accessdate=2016-07-17}}", 1));
		fuseSources(treeMap);
		StringBuilder buf = new StringBuilder();
		for (ResultEntryAbstract value : treeMap.values()) {
			if (buf.length() > 0) {
				buf.append('\n');
			}
			buf.append(value.getResult());
			buf.append('\n');
		}
		WikiUtils
			.assertEquals(
				buf.toString(),
				"* {{Species|P|remnas|biaculeatus|source=BioLib & CatalogueOfLife & FishBase & NCBI|accessdate=2016-07-07}}\n\n* {{Taxa|superfamiliae|Trigonioidea|source=CatalogueOfLife & NCBI|accessdate=2016-07-17}}\n");
		System.out.println("Request JUnit OK");
	}
}
