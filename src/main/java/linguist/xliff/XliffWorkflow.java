/*
 * Drives the segment-by-segment editing loop over XLIFF translation units. It picks the next or
 * previous unit to show according to the skip preferences, flattens that unit's source and target
 * XML children into editor text with numbered placeholder tags, and parses the edited text back
 * into XML through the same tag maps when the user moves on. checkNextTU and checkPreviousTU first
 * write back the shown unit with updateTU (or score it with testTU in test mode), then call
 * setNextTU or setPrevTU, which refill the maps, counters and boundary-tag fields that updateTU,
 * splitTU and the tag query methods read later. Join and split operations rewrite the unit list
 * and the nextTU/previousTU chain, and a virtual join builds one temporary merged unit that
 * updateVirtualTU hands back to its parts. The static cursor currentUnitNumber points one past the
 * shown unit after a forward step and one before it after a backward step, and direction records
 * which of the two holds.
 */
package linguist.xliff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import linguist.AppPreferences;
import linguist.DefaultXMLElement;
import linguist.MainView;
import linguist.Placeables;
import linguist.Project;
import linguist.ProjectView;
import linguist.ResourceView;
import linguist.Tag;
import linguist.TargetView;
import linguist.Translatable;
import linguist.Workflow;
import linguist.WorkflowManager;
import linguist.WorkflowView;
import linguist.XMLElement;
import linguist.XMLHelper;

/**
 * Workflow in XLIFF Translator.
 */
public class XliffWorkflow {

	/**
	 * Main window; the views, project and editor panes used by every method are reached through
	 * it.
	 */
	private MainView topui;

	private ProjectView prview;

	private WorkflowView wview;

	private ResourceView rview;

	private Project project;

	private Workflow workflow;

	// current translation unit for editing
	private XLIFFUnit tucheck;

	// current split translation unit
	private XLIFFUnit tusplit;

	/**
	 * Current unit number in the set of unit numbers
	 */
	public static int currentUnitNumber = -1;

	/**
	 * Units being walked: the view's filtered list, its glued list across files, or the current
	 * file's own list, chosen again on every checkNextTU and checkPreviousTU call;
	 * currentUnitNumber indexes into this list.
	 */
	private List tunits;

	// XLIFF file
	private XLIFF xliff;

	/**
	 * Version from xliff.getVersion(); 2 selects the cp/ph/sc/ec/sm/em inline element set when
	 * flattening, any other value the bpt/ept/it/ph/bx/ex/x/ut set.
	 */
	private int xliffVersion;

	// PROGRESS BAR
	private JProgressBar pb;


	/**
	 * Maps a placeholder name such as "x0" or "xntr3" to the source XML object it stands for;
	 * filled while flattening the source and read by XMLHelper.parseSegment and the tag query
	 * methods, so it must come from the same load as the text being parsed.
	 */
	private LinkedHashMap smap;

	/**
	 * Target counterpart of smap; keys are "xN" for most elements, "xtN" for tracked-change mrk
	 * elements and "xntrN" for hidden placeables.
	 */
	private LinkedHashMap tmap;

	/**
	 * Non-translatable tags existing but hidden in a segment. They are temporally converted to visible tags for editing
	 * in linguist and then converted back to real non-translatable tags written as text.
	 */
	private ArrayList hiddenNontransTags;

	// Tag in the beginning of the source segment
	private String firstSourceTag;

	// Tag in the beginning of the target segment
	private String firstTargetTag;

	// direction of work in segments flow
	private int direction = 0;

	// Tag at the end of the target segment
	private String lastTargetTag;

	// Tag at the end of the source segment
	private String lastSourceTag;

	/**
	 * Only reset by cancelCheck; nothing else in this class reads it.
	 */
	private boolean pretranslationStarted = false;

	// binary workflow mode: source content is also written on update
	private boolean binaryMode = false;

	/**
	 * When true, the next navigation step shows the unit it lands on even if a skip preference
	 * would pass over it; set by explicit positioning, joins, splits and when the walk reaches the
	 * last (or, backwards, the first) unit, and cleared as soon as a unit is shown.
	 */
	private boolean noskip;

	// pattern matching all XLIFF x tags <xnnn>
	private Pattern xtagsPattern;

	// pattern matching start tags
	private Pattern startTagsPattern;

	// pattern matching end tags
	private Pattern endTagsPattern;

	// pattern matching segments without letters
	private Pattern noLetterPattern;

	// if true build missing target word count
	private boolean countTargetWords = false;

	// SDL locked tags in source parts
	private LinkedHashMap xlocksSource;

	// SDL locked tags in target parts
	private LinkedHashMap xlocksTarget;

	/**
	 * When true, the unit after the shown one is joined right after display and the flag is
	 * cleared; while it is set, setNextTU and setVirtualTU do not load text into the editor.
	 */
	private boolean autoJoin = false;

	/**
	 * Target text as it was when the unit was loaded; updateTU compares the edited target with it
	 * to decide whether the old wording is kept as an alt-trans.
	 */
	private String targetSegmentVersion;
	
	/**
	 * Set true only when setVirtualTU loads a merged unit whose target is empty; setNextTU and
	 * setPrevTU set it back to false.
	 */
	private boolean isTargetSegEmpty;
	
	/**
	 * Records that this class turned AppPreferences.mergeNeighboringTags off (for tracked-change
	 * marks or a virtual join), so that the next setNextTU or setPrevTU turns it back on.
	 */
	private boolean suspendTagsMerging = false;

	/**
	 * Set when the user picks automatic transfer in the tag-count dialog; from then on every
	 * non-empty target is passed through XMLHelper.tansferMissingTags before parsing.
	 */
	private boolean transferTags = false;
	
	/**
	 * Numeric id of the last source x tag read while the project's office mode is 1, handed to
	 * Translatable.highlightSegment; -1 before each unit is loaded.
	 */
	private int rangeID = -1;

	// AUTOMATIC TEST

	// count of units in the translation test mode
	private int testUnitCounter = 0;

	// missed segment number in translation test mode
	private int missedUnitNumber = -1;

	// test answer is displayed
	private boolean inProgress = false;

	// skip answer in the test mode
	private boolean skipAnswer = false;

	// answer status in the test mode
	private int answerStatus;

	// segment without status
	private boolean flash;
	
	/**
	 * Construct workflow object.
	 * 
	 * @param topui
	 *            MainView
	 * @param workflow
	 *            Workflow
	 * @param xliff
	 *            XLIFF
	 */
	public XliffWorkflow(final MainView topui, final Workflow workflow, final XLIFF xliff) {
		// Only references are kept; the project's filter and glue flags and the views' unit lists
		// are read through them at call time, so later changes to them are seen.
		this.topui = topui;

		prview = topui.getProjectView();
		wview = topui.getWorkflowView();
		rview = topui.getResourceView();

		project = prview.getProject();

		// maps of tag names to their XML elements
		smap = new LinkedHashMap();
		tmap = new LinkedHashMap();
		hiddenNontransTags = new ArrayList();

		this.workflow = workflow;
		this.xliff = xliff;

		xliffVersion = xliff.getVersion();

		// The lock maps exist only for external-tool XLIFF, and every use of them is guarded by
		// the same flag.
		if (xliff.isExternalToolXLIFF) {
			xlocksSource = new LinkedHashMap(1);
			xlocksTarget = new LinkedHashMap(1);
		}

		// Modes 2 and 3 turn on binaryMode, which makes updateTU rewrite the source along with the
		// target when the unit has no placeholders.
		int m = workflow.getMode();
		// binary mode
		if (m == 2 || m == 3) {
			binaryMode = true;
		}

		startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);
		endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);
		noLetterPattern = Pattern.compile(AppPreferences.noLettersRegEx);
		// Matches an opening or closing placeholder up to its digits, e.g. "<x12" in "<x12>",
		// "</x3" in "</x3>" and "<xntr4" in "<xntr4/>"; callers strip the "<" or "</" to get the
		// map key.
		xtagsPattern = Pattern.compile("<[/]*x.*?\\d+");
	}

	/**
	 * Skip showing the answer in the test mode.
	 * 
	 * @param skip
	 *            boolean
	 */
	public void skipAnswer(final boolean skip) {
		// Ignored while an answer is being displayed, so the choice made for that answer cannot
		// change midway.
		if (inProgress) {
			return;
		}
		skipAnswer = skip;
	}

	/**
	 * Set result of the user attempt to write the answer.
	 * 
	 * @param status
	 *            int
	 */
	public void setAnswerStatus(final int status) {
		// Same guard as skipAnswer: the status of an answer already on screen stays fixed until
		// showTestAnswer clears inProgress.
		if (inProgress) {
			return;
		}
		answerStatus = status;
	}

	/**
	 * Get result of the user attempt to write the answer.
	 * 
	 * @return int
	 */
	public int getAnswerStatus() {
		return answerStatus;
	}

	/**
	 * Test all segments from the beginning.
	 */
	public void testFromStart() {
		// Restarts the test at the first unit with the miss counters cleared; direction 0 keeps
		// checkNextTU from shifting the cursor, and with tucheck null testTU returns 1, so nothing
		// is scored before the first unit appears.
		currentUnitNumber = 0;
		tucheck = null;
		direction = 0;
		missedUnitNumber = -1;
		testUnitCounter = 0;
		checkNextTU();
	}

	/**
	 * Set segment number which should be checked first.
	 * 
	 * @param start
	 *            int
	 */
	public void setCheckStart(final int start) {
		// Direction 0 means the next call uses start as is instead of shifting it by two, and
		// noskip makes the unit at start appear even if it would be skipped.
		currentUnitNumber = start;
		tucheck = null;
		direction = 0;
		noskip = true;
	}

	/**
	 * Cancel checking of segments.
	 */
	public void cancelCheck() {
		// A cursor of -1 makes the next checkNextTU restart at unit 0 through setCheckStart.
		tucheck = null;
		currentUnitNumber = -1;
		direction = 0;
		pretranslationStarted = false;
	}

	/**
	 * Join the source of the following translation unit to the current one.
	 */
	public void joinTUSource() {
		// Works only on unfiltered, non-bilingual isCrackerXLIFF documents and only when the
		// following unit is in the same file and project. The next unit's source is appended to
		// the current one and every later source moves up one unit along the nextTU chain while
		// targets stay put. Example: (A,a),(B,b),(C,c) becomes (AB,a),(C,b),("",c); a unit left
		// with both sides empty is removed.
		if (tucheck == null || project.filter || !xliff.isCrackerXLIFF || xliff.isDocumentBilingual) {
			return;
		}
		int fileID = tucheck.getFileID();
		XliffFile file = xliff.getFile(fileID);
		if (file == null) {
			return;
		}
		int projectID = tucheck.getProjectID();
		if (projectID != xliff.getID()) {
			return;
		}
		noskip = true;
		// Position of the unit after the shown one in the walked list; nothing happens when the
		// shown unit is the last.
		int index = tunits.indexOf(tucheck) + 1;
		if (index < tunits.size()) {
			XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
			if (joinTU == null) {
				return;
			}
			if (fileID != joinTU.getFileID()) {
				return;
			}
			XMLElement orgSource = tucheck.getSource();
			XMLElement joinSource = joinTU.getSource();
			if (orgSource == null || joinSource == null) {
				return;
			}
			List orgSList = orgSource.getChildren();
			List joinSList = joinSource.getChildren();

			// join second or later segment to the first
			if (joinSList.size() > 0) {
				for (Iterator it = joinSList.iterator(); it.hasNext();) {
					Object object = it.next();
					orgSList.add(object);
				}
			}

			// shift the content of the following units one unit back
			XLIFFUnit tu1 = joinTU;
			// Walks the nextTU chain from the joined unit, replacing each source with the source
			// of its successor; the final unit of the chain ends with an empty source.
			while (tu1 != null) {
				XLIFFUnit tu2 = nextWithContent(tu1);
				if (tu2 != null) {
					// initial unit
					orgSource = tu1.getSource();
					orgSList = orgSource.getChildren();
					orgSList.clear();

					// next unit
					List joinList = tu2.getSource().getChildren();
					if (joinList.size() > 0) {

						for (Iterator it = joinList.iterator(); it.hasNext();) {
							Object object = it.next();
							orgSList.add(object);
						}

					} else {
						// remove empty joined units from memory and project
						// model
						if (tu1.getTarget().getChildren().size() == 0) {
							// A unit whose source slot is now empty and whose target has no
							// children carries nothing and is dropped from the file model and view
							// lists.
							removeTU(tu1);
						}
					}
					tu1 = tu2;
				} else {
					tu1.getSource().getChildren().clear();
					if (tu1.getTarget().getChildren().size() == 0) {
						removeTU(tu1);
					}
					break;
				}
			}

			// Removals can shift positions, so the cursor is recomputed from tucheck; with
			// direction 1 and noskip set, setNextTU shows tucheck itself again with its new
			// source.
			currentUnitNumber = tunits.indexOf(tucheck);
			direction = 1;
			setNextTU();
			highlightSegment(false);

			if (autoJoin) {
				autoJoin = false;
				joinTU();
			}
		}
	}

	/**
	 * Join the target of the following translation unit to the current one.
	 */
	public void joinTUTarget() {
		// Mirror of joinTUSource for targets: the next target is appended to the current one and
		// every later target moves up one unit while sources stay put, so the same alignment
		// example holds with the sides swapped.
		if (tucheck == null || project.filter || !xliff.isCrackerXLIFF || xliff.isDocumentBilingual) {
			return;
		}
		int fileID = tucheck.getFileID();
		XliffFile file = xliff.getFile(fileID);
		if (file == null) {
			return;
		}
		int projectID = tucheck.getProjectID();
		if (projectID != xliff.getID()) {
			return;
		}
		noskip = true;
		int index = tunits.indexOf(tucheck) + 1;
		if (index < tunits.size()) {
			XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
			if (joinTU == null) {
				return;
			}
			if (fileID != joinTU.getFileID()) {
				return;
			}
			XMLElement orgTarget = tucheck.getTarget();
			XMLElement joinTarget = joinTU.getTarget();
			if (orgTarget == null || joinTarget == null) {
				return;
			}
			List orgTList = orgTarget.getChildren();
			List joinTList = joinTarget.getChildren();

			// join second or later segment to the first
			if (joinTList.size() > 0) {
				for (Iterator it = joinTList.iterator(); it.hasNext();) {
					Object object = it.next();
					orgTList.add(object);
				}
			}

			// shift the content of the following units one unit back
			XLIFFUnit tu1 = joinTU;
			while (tu1 != null) {
				XLIFFUnit tu2 = nextWithContent(tu1);
				if (tu2 != null) {
					// initial unit
					orgTarget = tu1.getTarget();
					orgTList = orgTarget.getChildren();
					orgTList.clear();

					// next unit
					List joinList = tu2.getTarget().getChildren();
					if (joinList.size() > 0) {

						for (Iterator it = joinList.iterator(); it.hasNext();) {
							Object object = it.next();
							orgTList.add(object);
						}

					} else {
						// remove empty joined units from memory and project
						// model
						if (tu1.getSource().getChildren().size() == 0) {
							// A unit whose source has no children and whose target slot is now
							// empty is removed, as in the source variant.
							removeTU(tu1);
						}
					}
					tu1 = tu2;
				} else {
					tu1.getTarget().getChildren().clear();
					if (tu1.getSource().getChildren().size() == 0) {
						removeTU(tu1);
					}
					break;
				}
			}

			// As in joinTUSource, the shown unit is reloaded at its recomputed position.
			currentUnitNumber = tunits.indexOf(tucheck);
			direction = 1;
			setNextTU();
			highlightSegment(false);

			if (autoJoin) {
				autoJoin = false;
				joinTU();
			}
		}
	}

	/**
	 * Prepare a new translatin unit for split operation.
	 */
	private void prepareTUSplit() {
		// Builds the unit that receives the text after the split caret: it copies project, file
		// and unit ids and unit number, marks the id attribute with a trailing "*", carries over
		// the context groups, the language attributes and the target state, and leaves the target
		// content blank. The result is stored in tusplit for splitTU to fill.
		int pid = tucheck.getProjectID();
		int fid = tucheck.getFileID();
		int uid = tucheck.getUnitID();
		int uno = tucheck.getUnitNumber();

		XLIFFUnit tunit = new XLIFFUnit(pid, fid, uid, 0);
		tunit.setUnitNumber(uno);
		tunit.setName("trans-unit");

		DefaultXMLElement tus = new DefaultXMLElement();
		tus.setName("source");

		DefaultXMLElement tut = new DefaultXMLElement();
		tut.setName("target");

		String id = tucheck.getAttribute("id");
		if (id != null) {
			tunit.setAttribute("id", id + "*");
		}

		List contexts = tucheck.getContextGroups();
		if (contexts != null) {
			Iterator i = contexts.iterator();
			while (i.hasNext()) {
				ContextGroup cg = (ContextGroup) i.next();
				tunit.addChild(cg);
			}
		}

		XMLElement ttus = tucheck.getSource();
		XMLElement ttut = tucheck.getTarget();

		if (ttus != null) {
			tus.setAttribute("xml:lang", ttus.getAttribute("xml:lang"));
		}
		if (ttut != null) {
			tut.setAttribute("xml:lang", ttut.getAttribute("xml:lang"));
			String state = ttut.getAttribute("state");
			if (state != null) {
				tut.setAttribute("state", state);
			}
			tut.setContent(0, "");

		}

		tunit.setSource(tus);
		tunit.setTarget(tut);

		tusplit = tunit;
	}

	private XLIFFUnit virtualTU = null;

	private List joinedTUs = null;

	private boolean virtualJoinWarning = false;

	int stags;

	private boolean endsWithSpace;

	int ttags;

	/**
	 * Temporarily join the following translation unit to the current one. The joined units get their targets back
	 * when the virtual unit is updated.
	 */
	public void joinTUVirtual() {
		// Merges the following unit into a temporary virtual unit for editing without changing the
		// file model; repeated calls keep appending further units. Locked units are refused, and
		// under a filter only units with consecutive unit ids may be joined. The reminder about
		// keeping tags is shown once per workflow object.
		if (tucheck == null || xliff.isDocumentBilingual) {
			return;
		}
		if (tucheck.locked) {
			JOptionPane.showMessageDialog(topui, "Locked segment!");
			return;
		}
		if (!virtualJoinWarning) {
			JOptionPane.showMessageDialog(topui, "Please keep opening and closing tags between joined segments.");
			virtualJoinWarning = true;
		}

		// The unit to add is always the one after tucheck; since tucheck is moved to the last
		// joined unit at the end of this method, each call extends the chain by one.
		int index = tunits.indexOf(tucheck) + 1;
		if (index < tunits.size()) {
			XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
			if (joinTU.locked) {
				JOptionPane.showMessageDialog(topui, "Locked segment!");
				return;
			}
			if (project.filter) {
				int uid1 = tucheck.getUnitID();
				int uid2 = joinTU.getUnitID();
				// if no following segment
				if (uid1 != uid2 - 1) {
					JOptionPane.showMessageDialog(null, "The segments are not adjacent.");
					return;
				}
			}

			// join(true) marks each part; updateVirtualTU later calls join(false) on every one of
			// them.
			joinTU.join(true);

			XMLElement jsource = null;
			XMLElement jtarget = null;

			// First join: each unit contributes its single child when its source holds exactly one
			// element (such as one mrk), otherwise its whole source element. updateVirtualTU
			// relies on this shape when it hands target pieces back by position.
			if (virtualTU == null) {
				tucheck.join(true);

				jsource = new DefaultXMLElement();
				jsource.setName("source");

				jtarget = new DefaultXMLElement();
				jtarget.setName("target");

				XMLElement s1 = tucheck.getSource();
				XMLElement s2 = joinTU.getSource();
				List sl = s1.getChildren();
				if (sl != null && sl.size() == 1) {
					Object o1 = sl.get(0);
					if (o1 instanceof XMLElement) {
						jsource.addChild(o1);
					} else {
						jsource.addChild(s1);
					}
				} else {
					jsource.addChild(s1);
				}
				sl = s2.getChildren();
				if (sl != null && sl.size() == 1) {
					Object o2 = sl.get(0);
					if (o2 instanceof XMLElement) {
						jsource.addChild(o2);
					} else {
						jsource.addChild(s2);
					}
				} else {
					jsource.addChild(s2);
				}

				XMLElement t1 = tucheck.getTarget();
				XMLElement t2 = joinTU.getTarget();

				// Targets with no text are not added, so the virtual target may hold fewer pieces
				// than there are joined units.
				if (tucheck.getTargetText().length() > 0) {
					List tl = t1.getChildren();
					if (tl != null && tl.size() == 1) {
						Object o1 = tl.get(0);
						if (o1 instanceof XMLElement) {
							jtarget.addChild(o1);
						} else {
							jtarget.addChild(t1);
						}
					} else {
						jtarget.addChild(t1);
					}
				}
				if (joinTU.getTargetText().length() > 0) {
					List tl = t2.getChildren();
					if (tl != null && tl.size() == 1) {
						Object o1 = tl.get(0);
						if (o1 instanceof XMLElement) {
							jtarget.addChild(o1);
						} else {
							jtarget.addChild(t2);
						}
					} else {
						jtarget.addChild(t2);
					}
				}
				
				virtualTU = new XLIFFUnit(tucheck.getProjectID(), tucheck.getFileID(), tucheck.getUnitID(), 1);
				virtualTU.setUnitNumber(tucheck.getUnitNumber());
				virtualTU.setSource(jsource);
				virtualTU.setTarget(jtarget);

				joinedTUs = new ArrayList(2);
				joinedTUs.add(tucheck);
				joinedTUs.add(joinTU);
			} else {
				// Later joins reuse the existing virtual source and target and append only the new
				// unit's pieces with the same single-element rule.
				jsource = virtualTU.getSource();
				jtarget = virtualTU.getTarget();

				XMLElement s2 = joinTU.getSource();				
				List sl = s2.getChildren();
				if (sl != null && sl.size() == 1) {
					Object o2 = sl.get(0);
					if (o2 instanceof XMLElement) {
						jsource.addChild(o2);
					} else {
						jsource.addChild(s2);
					}
				} else {
					jsource.addChild(s2);
				}

				XMLElement t2 = joinTU.getTarget();
				if (joinTU.getTargetText().length() > 0) {
					List tl = t2.getChildren();
					if (tl != null && tl.size() == 1) {
						Object o1 = tl.get(0);
						if (o1 instanceof XMLElement) {
							jtarget.addChild(o1);
						} else {
							jtarget.addChild(t2);
						}
					} else {
						jtarget.addChild(t2);
					}
				}
				
				if (joinedTUs == null) {
					joinedTUs = new ArrayList(2);
				}
				joinedTUs.add(joinTU);
			}

			// A shown unit with propagation turned off passes that setting to each unit joined to
			// it.
			if (!tucheck.propagate) {
				joinTU.setPropagation(tucheck.propagate, false);
			}

			// tucheck becomes the last joined unit so the cursor and the next join continue after
			// it; setVirtualTU then shows the merged text.
			tucheck = joinTU;
			setVirtualTU();
		}
	}

	/**
	 * Join the following translation unit to the current one.
	 */
	public void joinTU() {
		// Non-cracker documents always use the virtual join. Otherwise the following unit's source
		// and target children are moved onto the shown unit, separated by the joined source's
		// text:break string, and the joined unit is removed from the file body. Example:
		// text:length 10 and 5 with break " " gives 16.
		if (!xliff.isCrackerXLIFF) {
			joinTUVirtual();
			return;
		}
		if (tucheck == null || !xliff.isCrackerXLIFF || xliff.isDocumentBilingual || xliff.isSubtitles || xliff.isPO) {
			return;
		}
		int fileID = tucheck.getFileID();
		XliffFile file = xliff.getFile(fileID);
		if (file == null) {
			return;
		}
		int projectID = tucheck.getProjectID();
		if (projectID != xliff.getID()) {
			return;
		}
		noskip = true;
		int index = tunits.indexOf(tucheck) + 1;
		if (index < tunits.size()) {
			XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
			if (joinTU == null) {
				return;
			}
			// Under a filter the next listed unit may not follow in the document, so the join
			// needs consecutive unit ids.
			if (project.filter) {
				int uid1 = tucheck.getUnitID();
				int uid2 = joinTU.getUnitID();
				// if no following segment
				if (uid1 != uid2 - 1) {
					JOptionPane.showMessageDialog(null, "The segments are not adjacent.");
					return;
				}
			}
			if (fileID != joinTU.getFileID()) {
				return;
			}
			XMLElement orgSource = tucheck.getSource();
			XMLElement orgTarget = tucheck.getTarget();

			XMLElement joinSource = joinTU.getSource();
			XMLElement joinTarget = joinTU.getTarget();

			if (orgSource == null || orgTarget == null || joinSource == null || joinTarget == null) {
				return;
			}

			List orgSList = orgSource.getChildren();
			List orgTList = orgTarget.getChildren();

			List joinSList = joinSource.getChildren();
			List joinTList = joinTarget.getChildren();

			String orglen = orgSource.getAttribute("text:length");

			String joinlen = joinSource.getAttribute("text:length");

			String sbreak = joinSource.getAttribute("text:break");

			if (orglen != null && joinlen != null) {
				// Integer.parseInt throws on a non-numeric text:length; both attributes must be
				// present for the sum to be written.
				int len = Integer.parseInt(orglen) + Integer.parseInt(joinlen);
				if (sbreak != null) {
					len += sbreak.length();
				}
				orgSource.setAttribute("text:length", Integer.toString(len));				
			}

			if (joinSList.size() > 0) {
				if (sbreak != null) {
					orgSList.add(sbreak);
				}
				for (Iterator it = joinSList.iterator(); it.hasNext();) {
					Object object = it.next();
					orgSList.add(object);
				}
			}
			if (joinTList.size() > 0) {
				if (sbreak != null) {
					orgTList.add(sbreak);
				}
				for (Iterator it = joinTList.iterator(); it.hasNext();) {
					Object object = it.next();
					orgTList.add(object);
				}
			}
			// The shown unit takes over the joined unit's successor, taking the joined unit out of
			// the nextTU chain.
			tucheck.nextTU = joinTU.nextTU;

			// removes from project model
			file.getBody().removeTransUnit(joinTU);

			// removes from memory
			if (project.glue || project.filter) {
				// The walked list is pruned here only when it is a glued or filtered list.
				tunits.remove(joinTU);
			}

			currentUnitNumber = tunits.indexOf(tucheck);
			direction = 1;

			// Saves the typed target and the empty-target flag before setNextTU reloads the merged
			// unit and clears the editor. If the reloaded target is empty the typed text is put
			// back with the caret at its end (typed "Hello" gives caret 5); if both exist, the
			// typed text is prepended only when the earlier target had been flagged empty.
			String text = workflow.getTarget();
			boolean targetEmpty = isTargetSegmentEmpty();
			
			setNextTU();

			int tlen = text.length();
			if (tlen > 0) {
				String text2 = workflow.getTarget();
				int tlen2 = text2.length();

				if (tlen2 == 0) {
					workflow.setTarget(text);
					topui.getTargetPane().setCaretPosition(tlen);
				} else {
					if (targetEmpty) {
						workflow.setTarget(text + text2);
						topui.getTargetPane().setCaretPosition(tlen + tlen2);
					}
				}
			}

			highlightSegment(false);

			if (autoJoin) {
				autoJoin = false;
				joinTU();
			}
		}
	}

	/**
	 * Split segment from the caret position. Use offset and length attributes for stand-off or inline format segmented
	 * by tags.
	 */
	public void splitTU() {
		// Splits the shown unit at the source and target caret positions: the text before each
		// caret stays in the unit, the text after it goes to a new unit inserted right after it in
		// the file body and the walked list. Only isCrackerXLIFF documents that are not bilingual,
		// subtitles or PO can be split.
		if (tucheck == null || !xliff.isCrackerXLIFF || xliff.isDocumentBilingual || xliff.isSubtitles || xliff.isPO) {
			return;
		}

		// index and index2 are the insert positions just after tucheck in the walked list and in
		// the file's own list, which may differ when units are filtered or glued.
		int index = tunits.indexOf(tucheck) + 1;
		int index2 = -1;
		List tunits2 = null;

		int fileID = tucheck.getFileID();
		XliffFile file = xliff.getFile(fileID);
		if (file == null) {
			return;
		}
		tunits2 = file.getBody().getTransUnits();
		index2 = tunits2.indexOf(tucheck) + 1;

		XMLElement orgSource = tucheck.getSource();
		XMLElement orgTarget = tucheck.getTarget();
		if (orgSource == null || orgTarget == null) {
			return;
		}
		noskip = true;

		// Read before the split so the stand-off position of the original source is known when the
		// new lengths are written.
		String pos = orgSource.getAttribute("text:position");
		String len = orgSource.getAttribute("text:length");

		prepareTUSplit();

		String orgSourceString = workflow.getSource();
		String orgTargetString = workflow.getTarget();

		int scaret = topui.getSourcePane().getCaretPosition();
		int tcaret = topui.getTargetPane().getCaretPosition();

		// The source caret must be strictly inside the source text; at either end nothing is
		// split.
		if (scaret > 0 && scaret < orgSourceString.length()) {
			XMLElement splitSource = tusplit.getSource();
			XMLElement splitTarget = tusplit.getTarget();

			String newSourceOrg;
			// avoid empty source
			if (scaret == 0) {
				newSourceOrg = " ";
			} else if (scaret == orgSourceString.length()) {
				newSourceOrg = orgSourceString;
			} else {
				newSourceOrg = orgSourceString.substring(0, scaret);
			}
			// Hidden leading tags return to the first part and hidden trailing tags to the second,
			// so each half keeps tags that parse against the maps loaded with the unit.
			if (firstSourceTag != null) {
				newSourceOrg = firstSourceTag + newSourceOrg;
			}
			String newSplitSourceOrg;
			if (scaret == orgSourceString.length()) {
				newSplitSourceOrg = " ";
			} else {
				newSplitSourceOrg = orgSourceString.substring(scaret);
			}

			if (lastSourceTag != null) {
				newSplitSourceOrg = newSplitSourceOrg + lastSourceTag;
			}

			// Each half is written back through the tag maps; if a half fails to parse the split
			// stops there.
			boolean ok = makeSplitTU(orgSource, newSourceOrg);
			if (!ok) {
				return;
			}
			ok = makeSplitTU(splitSource, newSplitSourceOrg);
			if (!ok) {
				return;
			}

			// Stand-off offsets: the original keeps its position with its new length, and the new
			// unit starts where it ends. Example: position 100 with a new original length of 5
			// gives the new unit position 105 and the length of its own text.
			if (len != null && pos != null) {
				int opos = Integer.parseInt(pos);

				int nl = tucheck.getSourceString().length();
				int snl = tusplit.getSourceString().length();

				orgSource.setAttribute("text:length", String.valueOf(nl));				
				splitSource.setAttribute("text:position", String.valueOf(opos + nl));
				splitSource.setAttribute("text:length", String.valueOf(snl));
			}

			// The target is only split when it has text; its halves come from the target caret,
			// which is not tied to the source caret.
			if (orgTargetString.length() > 0) {
				String newTargetOrg = orgTargetString.substring(0, tcaret);
				if (firstTargetTag != null) {
					newTargetOrg = firstTargetTag + newTargetOrg;
				}
				String newSplitTargetOrg = orgTargetString.substring(tcaret);
				if (lastTargetTag != null) {
					newSplitTargetOrg = newSplitTargetOrg + lastTargetTag;
				}

				ok = makeSplitTU(orgTarget, newTargetOrg);
				if (!ok) {
					return;
				}
				ok = makeSplitTU(splitTarget, newSplitTargetOrg);
				if (!ok) {
					return;
				}
			}

			// Links the new unit into the nextTU/previousTU chain between tucheck and its old
			// successor.
			tusplit.previousTU = tucheck;
			tusplit.nextTU = tucheck.nextTU;
			tucheck.nextTU = tusplit;

			// add to file model
			file.getBody().addTransUnit(index2, tusplit);
			if (project.glue || project.filter) {
				// add to memory
				tunits.add(index, tusplit);
			}
			// Unit ids are renumbered after the insertion.
			project.resetUnitsIDs();

			// With the cursor on tucheck and direction 1, setNextTU reloads tucheck with its
			// shortened text.
			currentUnitNumber = tunits.indexOf(tucheck);
			direction = 1;

			setNextTU();
			highlightSegment(false);
		}
	}

	/**
	 * Split segment from the caret position. Use offset and length attributes for stand-off or inline format segmented
	 * by tags.
	 * 
	 * @param scaret
	 *            int
	 * @param tcaret
	 *            int
	 */
	public void splitTU(int scaret, int tcaret) {
		// Same steps as splitTU() with the source and target caret offsets supplied by the caller
		// instead of read from the editor panes.
		if (tucheck == null || !xliff.isCrackerXLIFF || xliff.isDocumentBilingual || xliff.isSubtitles || xliff.isPO) {
			return;
		}
		
		int index = tunits.indexOf(tucheck) + 1;
		int index2 = -1;
		List tunits2 = null;

		int fileID = tucheck.getFileID();
		XliffFile file = xliff.getFile(fileID);
		if (file == null) {
			return;
		}
		tunits2 = file.getBody().getTransUnits();
		index2 = tunits2.indexOf(tucheck) + 1;

		XMLElement orgSource = tucheck.getSource();
		XMLElement orgTarget = tucheck.getTarget();
		if (orgSource == null || orgTarget == null) {
			return;
		}
		noskip = true;

		String pos = orgSource.getAttribute("text:position");
		String len = orgSource.getAttribute("text:length");

		prepareTUSplit();

		String orgSourceString = workflow.getSource();
		String orgTargetString = workflow.getTarget();

		// if caret within segment
		if (scaret > 0 && scaret < orgSourceString.length()) {			
			XMLElement splitSource = tusplit.getSource();
			XMLElement splitTarget = tusplit.getTarget();

			String newSourceOrg;
			// avoid empty source
			if (scaret == 0) {
				newSourceOrg = " ";
			} else if (scaret == orgSourceString.length()) {
				newSourceOrg = orgSourceString;
			} else {				
				newSourceOrg = orgSourceString.substring(0, scaret);
			}
			if (firstSourceTag != null) {
				newSourceOrg = firstSourceTag + newSourceOrg;
			}
			String newSplitSourceOrg;
			if (scaret == orgSourceString.length()) {
				newSplitSourceOrg = " ";
			} else {
				newSplitSourceOrg = orgSourceString.substring(scaret);
			}

			if (lastSourceTag != null) {
				newSplitSourceOrg = newSplitSourceOrg + lastSourceTag;
			}

			boolean ok = makeSplitTU(orgSource, newSourceOrg);
			if (!ok) {
				return;
			}
			ok = makeSplitTU(splitSource, newSplitSourceOrg);
			if (!ok) {
				return;
			}

			if (len != null && pos != null) {
				int opos = Integer.parseInt(pos);

				int nl = tucheck.getSourceString().length();
				int snl = tusplit.getSourceString().length();

				orgSource.setAttribute("text:length", String.valueOf(nl));				
				splitSource.setAttribute("text:position", String.valueOf(opos + nl));				
				splitSource.setAttribute("text:length", String.valueOf(snl));				
			}

			if (orgTargetString.length() > 0) {
				String newTargetOrg = orgTargetString.substring(0, tcaret);
				if (firstTargetTag != null) {
					newTargetOrg = firstTargetTag + newTargetOrg;
				}
				String newSplitTargetOrg = orgTargetString.substring(tcaret);
				if (lastTargetTag != null) {
					newSplitTargetOrg = newSplitTargetOrg + lastTargetTag;
				}
				
				ok = makeSplitTU(orgTarget, newTargetOrg);
				if (!ok) {
					return;
				}
				ok = makeSplitTU(splitTarget, newSplitTargetOrg);
				if (!ok) {
					return;
				}
			}

			tusplit.previousTU = tucheck;
			tusplit.nextTU = tucheck.nextTU;
			tucheck.nextTU = tusplit;

			// add to file model
			file.getBody().addTransUnit(index2, tusplit);
			if (project.glue || project.filter) {
				// add to memory
				tunits.add(index, tusplit);
			}
			project.resetUnitsIDs();

			currentUnitNumber = tunits.indexOf(tucheck);
			direction = 1;

			setNextTU();
			highlightSegment(false);
		}
	}

	/**
	 * Retrieve text and tags in the source text.
	 * 
	 * @param list
	 *            List
	 * @param edit
	 *            boolean
	 * @return String[4] tagged text, TM lookup, glossary lookup and plain lookup text
	 */
	private String[] getSourceElements(final List list, final boolean edit) {
		// Flattens a source child list into editor text by recursion. Each XML child becomes a
		// placeholder numbered from stags in depth-first order, registered in smap, with its own
		// children flattened inside it; text runs are kept only when the enclosing element is
		// editable. Example: "Click <g>here</g><x/>" with stags at -1 gives "Click
		// <x0>here</x0><x1/>". The four results are the tagged text, the TM lookup text, the
		// glossary text with word spacing, and the lookup text with placeables kept.
		String segTags = "";
		String segTM = "";
		String segGL = "";
		String segAA = "";

		Iterator it = list.listIterator();
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement) object;
				String name = xml.getName();
				List li = xml.getChildren();

				boolean editable = true;
				boolean empty = false;
				// Elements in these sets hold native code rather than translatable text, so their
				// text children are dropped; the empty kinds get a self-closing placeholder.
				if (xliffVersion == 2) {
					if (name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec")
							|| name.equals("sm") || name.equals("em")) {
						editable = false;
						empty = true;
					}
				} else {
					if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph")
							|| name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
						editable = false;
					}
					if (name.equals("x") || name.equals("bx") || name.equals("ex")) {
						empty = true;
					}
				}
				String tname;
				String stag;
				String etag = null;

				stags++;

				int tagNo = stags;
				tname = "x" + tagNo;

				// Registered under the bare "xN" name before any attribute text is added, so the
				// map key matches what parseSegment and xtagsPattern yield.
				smap.put(tname, object);

				// x equiv-text handling
				if (name.equals("x")) {
					String equiv = xml.getAttribute("equiv-text");
					if (equiv != null && equiv.length() > 0) {
						if (!xliff.isCrackerXLIFF) {
							// For non-cracker documents every '&' is removed from the equiv-text
							// before it is shown in the placeholder.
							if (equiv.indexOf('&') != -1) {
								equiv = equiv.replace("&", "");
							}
						}
						tname += " equiv-text=\"" + equiv + "\"";
					}
					if (xliff.isExternalToolXLIFF) {
						String lock = xml.getAttribute("id");
						// An id starting with "locked" marks a locked tag; it is remembered for
						// the swap in updateTU and shown with a lock attribute.
						if (lock != null && lock.startsWith("locked")) {
							xlocksSource.put("x" + tagNo, xml);
							tname += " lock=\"true\"";
						}
					} else {
						// In office mode 1 the x tag id becomes the range used for highlighting;
						// Integer.parseInt throws if that id is not numeric.
						if (project.getLibreOfficeMode() == 1) {
							String range = xml.getAttribute("id");
							if (range != null && range.length() > 0) {
								rangeID = Integer.parseInt(range);
							}
						}
					}
				}				

				if (!empty) {
					stag = "<" + tname + ">";
					etag = "</" + tname + ">";
				} else {
					stag = "<" + tname + "/>";
				}

				segTags += stag;

				String[] arr = getSourceElements(li, editable);
				if (arr != null) {
					segTags += arr[0];
					segTM += arr[1];
					segGL += arr[2];
					segAA += arr[3];

					// Nested content may have ended the glossary text with a space, which decides
					// whether the next run needs a separator.
					if (segGL.length() > 0 && segGL.charAt(segGL.length() - 1) == ' ') {
						endsWithSpace = true;
					} else {
						endsWithSpace = false;
					}
				}
				if (etag != null) {
					segTags += etag;
				}
			} else if (edit) {
				// A text run may have hidden placeables replaced by xntr placeholders; a null
				// result means none were found and the run is used unchanged in all three outputs.
				String e = object.toString();

				String[] a = findHiddenNonTranslatables(e, true);
                String t;
				String m;
				String aa;
				if (a != null) {
				    t = a[0];
					m = a[1];
					aa = a[2];		
				} else {
				    t = e;
				    m = e;
				    aa = e;
				}								
	
				// set glossary lookup text, separated from the preceding text by a space
				if (AppPreferences.noWordSeparatorSourceLanguage || xliff.isCrackerXLIFF || e.length() == 0
						|| e.charAt(0) == ' ' || endsWithSpace) {
					segGL += m;
				} else {
					segGL += " " + m;
				}

				// set tagged content				
				segTags += t;
				// set TM lookup text
				segTM += m;
				
				// set lookup text with placeables kept as text
				segAA += aa;

				if (segGL.length() > 0 && segGL.charAt(segGL.length() - 1) == ' ') {
					endsWithSpace = true;
				} else {
					endsWithSpace = false;
				}
			}			
		}

		String[] sarr = new String[4];
		sarr[0] = segTags;
		sarr[1] = segTM;
		sarr[2] = segGL;
		sarr[3] = segAA;

		return sarr;
	}

	/**
	 * Retrieve text and tags in the target text.
	 * 
	 * @param list
	 *            List
	 * @param edit
	 *            boolean
	 * @return String[2] XLIFF and filtered text
	 */
	private String[] getTargetElements(final List list, final boolean edit) {
		// Target counterpart of getSourceElements: placeholders are numbered from ttags and
		// registered in tmap, and the result holds the tagged text and the plain text.
		// Tracked-change mrk elements become "xtN" placeholders with a track attribute, and
		// neighbouring-tag merging is switched off so the marks are not fused with other tags.
		String fs = "";
		String es = "";

		Iterator it = list.listIterator();
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement) object;
				String name = xml.getName();
				List li = xml.getChildren();

				boolean editable = true;
				boolean empty = false;
				if (xliffVersion == 2) {
					if (name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec")
							|| name.equals("sm") || name.equals("em")) {
						editable = false;
						empty = true;
					}
				} else {
					if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph")
							|| name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
						editable = false;
					}
					if (name.equals("x") || name.equals("bx") || name.equals("ex")) {
						empty = true;
					}
				}
				String stag;
				String etag = null;

				ttags++;

				int tagNo = ttags;
				String tname = "x" + tagNo;

				String tattr = "";

				// x equiv-text handling
				if (name.equals("x")) {
					String equiv = xml.getAttribute("equiv-text");
					if (equiv != null && equiv.length() > 0) {
						if (!xliff.isCrackerXLIFF) {
							if (equiv.indexOf('&') != -1) {
								equiv = equiv.replace("&", "");
							}
						}
						tattr += " equiv-text=\"" + equiv + "\"";
					}
					if (xliff.isExternalToolXLIFF) {
						String lock = xml.getAttribute("id");
						if (lock != null && lock.startsWith("locked")) {
							// Locked target tags are remembered under their placeholder name so
							// updateTU can map them back.
							xlocksTarget.put(tname, xml);
							tattr += " lock=\"true\"";
						}
					}
				} else {

					if (name.equals("mrk")) {
						String attr = xml.getAttribute("mtype");
						if (attr != null) {
							if (attr.equals("x-added") || attr.equals("x-sdl-added")) {
								tattr += " track=\"added\"";
								if (AppPreferences.mergeNeighboringTags) {
									suspendTagsMerging = true;
									AppPreferences.mergeNeighboringTags = false;
								}
								tname = "xt" + tagNo;
							} else if (attr.equals("x-deleted") || attr.equals("x-sdl-deleted")) {
								tattr += " track=\"deleted\"";
								if (AppPreferences.mergeNeighboringTags) {
									suspendTagsMerging = true;
									AppPreferences.mergeNeighboringTags = false;
								}
								tname = "xt" + tagNo;
							}
						}						
					}

				}

				// The key is the name without attributes, so "xt5" or "x5" is what later lookups
				// use.
				tmap.put(tname, object);

				if (!empty) {
					stag = "<" + tname + tattr + ">";
					etag = "</" + tname + ">";
				} else {
					stag = "<" + tname + tattr + "/>";
				}

				fs += stag;
				String[] arr = getTargetElements(li, editable);
				if (arr != null) {
					fs += arr[0];
					es += arr[1];
				}

				if (etag != null) {
					fs += etag;
				}
			} else if (edit) {
				// Hidden placeables in the target take ttags numbers and go into tmap, but are not
				// added to the list of hidden tags.
				String e = object.toString();
				
				String[] a = findHiddenNonTranslatables(e, false);
				
				if (a != null) {
					es += a[0];
					fs += a[0];							
				} else {
					es += e;
					fs += e;							
				}
			}
		}

		String[] sarr = new String[2];
		sarr[0] = fs;
		sarr[1] = es;

		return sarr;
	}

	/**
	 * Show the temporarily joined segment in the editor.
	 */
	private void setVirtualTU() {
		// After a backward step the cursor sits one before the shown unit, so adding two points it
		// past the unit to show, as for a forward step.
		if (direction == -1) {
			currentUnitNumber += 2;
		}
		if (currentUnitNumber == -1) {
			setCheckStart(0);
		}
		direction = 1;

		XMLElement jsource = null;
		XMLElement jtarget = null;

		jsource = virtualTU.getSource();
		jtarget = virtualTU.getTarget();
		
		workflow.setSource("", false);
		workflow.setTarget("");

		if (xliff.isExternalToolXLIFF) {
			xlocksSource.clear();
			xlocksTarget.clear();
		}

		XliffView view = xliff.getView();
		if (AppPreferences.replaceAndEdit) {
			view.replaceBeforeEdit(virtualTU);
		}

		// The current flag is raised only while the view browses to the unit.
		tucheck.current = true;
		view.browseToUnit(currentUnitNumber);
		tucheck.current = false;
		currentUnitNumber++;

		if (jsource != null) {
			List slist = jsource.getChildren();
			List tlist = jtarget.getChildren();
			smap.clear();
			// Counters restart at -1 so the first placeholder of each load is x0; the maps are
			// emptied first so no name from an earlier unit stays behind.
			stags = -1;

			tmap.clear();
			ttags = -1;

			hiddenNontransTags.clear();

			firstSourceTag = null;
			firstTargetTag = null;
			lastTargetTag = null;
			lastSourceTag = null;
						
			String[] sarr = getSourceElements(slist, true);
			String[] tarr = getTargetElements(tlist, true);

			String fsource = sarr[0];
			String ftarget = tarr[0];
	
			// A target made only of tags counts as empty, so the editor shows no target and lookup
			// is triggered.
			if (ftarget.length() > 0) {
				boolean hasString = XMLHelper.hasStringContent(ftarget);
				if (!hasString) {
					ftarget = "";
				}
			}
			
			if (ftarget.length() > 0) {
				boolean hasString = XMLHelper.hasStringContent(ftarget);
				if (!hasString) {
					ftarget = "";
				}
			}
			
			isTargetSegEmpty = false;

			// prevent merging tags in joined segments
			if (AppPreferences.mergeNeighboringTags) {
				suspendTagsMerging = true;
				AppPreferences.mergeNeighboringTags = false;
			}
			
			if (!autoJoin) {

				workflow.setLookupSegments(sarr[1], sarr[2], sarr[3]);
				
				if (ftarget.length() > 0) {
					countTargetWords = false;
					workflow.setTarget(ftarget);
					workflow.setSource(fsource, AppPreferences.automaticMatching);					
				} else {
					// With no target the words written are counted on update, and any stored
					// unconfirmed text is shown once and then cleared from the unit.
					countTargetWords = true;					
					String s = tucheck.getSegmentUnconfirmed();
					if (s != null && s.length() > 0) {
						tucheck.setSegmentUnconfirmed(null);
						workflow.setTarget(s);
					}
					
					isTargetSegEmpty = true;
					workflow.setSource(fsource, AppPreferences.automaticMatching);					
				}

			}

			targetSegmentVersion = ftarget;
		}
	}

	/**
	 * Read text from the next segment to edit.
	 */
	private void setNextTU() {
		// Walks forward from the cursor to the first unit that passes the skip rules, shows it in
		// the view, then loads its flattened source and target into the editor and leaves the
		// cursor one past it. If no unit qualifies, tucheck stays null and nothing is loaded.
		xliff.saved = false;
		workflow.setSource("", false);
		workflow.setTarget("");

		boolean isQA = project.isQAFilterWorkflow();
		boolean backCheck = false;

		// Undoes a suspension made for the previous unit.
		if (suspendTagsMerging) {
			AppPreferences.mergeNeighboringTags = true;
		}
		
		// After a miss (checkNextTU sets missedUnitNumber to 0 and clears the counter) each call
		// counts one step; on the sixth step the counter exceeds 5 and the walk restarts at unit 0
		// to repeat the missed material.
		if (AppPreferences.testMode && AppPreferences.testType != 2) {
			testUnitCounter++;
			if (missedUnitNumber == 0 && testUnitCounter > 5) {
				currentUnitNumber = missedUnitNumber;
				missedUnitNumber = -1;
				testUnitCounter = 0;
			}
		}

		int lastUnitPass = 0;
		int passed = 0;
		int passedPartially = 0;
		int failed = 0;
		
		while (currentUnitNumber < tunits.size()) {

			// Reaching the last unit forces it to be shown and counts the arrival; a second
			// arrival within one call means the walk has wrapped through every unit.
			if (currentUnitNumber == tunits.size() - 1) {
				noskip = true;
				// second pass
				lastUnitPass++;
			}

			Object o = tunits.get(currentUnitNumber);
			if (o == null  || !(o instanceof XLIFFUnit)) {
				tucheck = null;
				currentUnitNumber++;
				continue;
			}
			tucheck = (XLIFFUnit) o;

			// In test mode units already passed (state 2) are skipped. When the last unit is such
			// a unit, the walk wraps to 0 once; passed and partly passed units are counted only
			// during that wrapped sweep, so each unit is counted once.
			if (AppPreferences.testMode && tucheck.getState() == 2) {
				if (lastUnitPass == 1) {
					if (tucheck.missed > 0) {
						passedPartially++;
					} else {
						passed++;
					}
				}
				if (lastUnitPass == 1 && noskip) {
					tucheck = null;
					currentUnitNumber = 0;
					noskip = false;
					continue;
				} else if (!noskip) {
					tucheck = null;
					currentUnitNumber++;
					continue;
				}
			} else if (AppPreferences.testMode && AppPreferences.testType == 2
					&& tucheck.getState() == 3) {
				if (lastUnitPass == 1) {
					failed++;
				}
				if (lastUnitPass == 1 && noskip) {
					tucheck = null;
					currentUnitNumber = 0;
					noskip = false;
					continue;
				} else if (!noskip) {
					tucheck = null;
					currentUnitNumber++;
					continue;
				}
			}
			
			if (tucheck.locked && AppPreferences.skipLocked) {
				tucheck = null;
				currentUnitNumber++;
				continue;
			}
			if (!tucheck.translate) {
				tucheck = null;
				currentUnitNumber++;
				continue;
			}
			String ts;
			// The typed skip filters run unless skipTranslated or skipTranslatedJump is set; with
			// either of those only units with a non-empty trimmed target are skipped. noskip and
			// the QA filter workflow disable every skip in both branches.
			if (!AppPreferences.skipTranslatedJump && !AppPreferences.skipTranslated || noskip || isQA) {
				if (AppPreferences.skipPerfectMatches) {
					// Match type 1 with a score above 99 counts as a perfect match.
					if (tucheck.getMatch() > 99 && tucheck.getMatchType() == 1 && !noskip && !isQA) {
						tucheck = null;
						currentUnitNumber++;
						continue;
					}
				}
				if (AppPreferences.skipAutoMatches) {
					if ((tucheck.getMatchType() == 2 || tucheck.getMatchType() == 3) && !noskip && !isQA) {
						tucheck = null;
						currentUnitNumber++;
						continue;
					}
				}
				// A repetition is skipped only once translated, and the no-letter, number and
				// reviewed filters are not applied to repetitions.
				if (AppPreferences.skipRepetions && tucheck.repetition && !noskip && !isQA) {
					// skip a translated repetition
					ts = tucheck.getTargetText().trim();
					if (ts.length() > 0) {
						tucheck = null;
						currentUnitNumber++;
						continue;
					}
				} else {
					if (AppPreferences.skipNoLetters) {
						// check if there are no letters or no word content
						if (!noskip && !isQA && isNoLetterSegment(tucheck)) {
							tucheck = null;
							currentUnitNumber++;
							continue;
						}
					}
					if (AppPreferences.skipNumbers) {
						// check if there are just segments with numbers
						if (tucheck.number && !noskip && !isQA) {
							tucheck = null;
							currentUnitNumber++;
							continue;
						}
					}
					// Units in state 1 or 2 are skipped. Running off the end wraps once to unit 0;
					// a second overrun shows the last unit with noskip. Example: three units all
					// in state 1 from cursor 1 skip 1 and 2, wrap, skip 0 to 2, then show unit 2.
					if (AppPreferences.skipReviewedJump || AppPreferences.skipReviewed) {
						// check if target exists
						if (!noskip && !isQA) {
							XMLElement tut = tucheck.getTarget();
							if (tut != null) {
								int state = tucheck.getState();
								if (state == 1 || state == 2) {
									tucheck = null;
									currentUnitNumber++;
									if (currentUnitNumber >= tunits.size()) {
										if (!backCheck) {
											backCheck = true;
											currentUnitNumber = 0;
											continue;
										}
										noskip = true;
										currentUnitNumber = tunits.size() - 1;
									}
									continue;
								}
							}
						}
					}
				}
			} else {
				ts = tucheck.getTargetText().trim();
				// check if there is the target text. If yes don't
				// show segment for retranslation
				if (ts.length() > 0) {
					tucheck = null;
					currentUnitNumber++;
					continue;
				}
			}

			// a segment with empty source gets the source copied to the target and is skipped
			if (xliff.isExternalToolXLIFF) {
				String s = tucheck.getSourceText();
				if (s.trim().length() == 0) {
					copySourceToTarget(tucheck);
					tucheck = null;
					currentUnitNumber++;
					continue;
				}
				xlocksSource.clear();
				xlocksTarget.clear();
			}

			// noskip and the jump preferences are one-shot and end once a unit is picked.
			noskip = false;
			AppPreferences.skipReviewedJump = false;
			AppPreferences.skipTranslatedJump = false;

			XliffView view = xliff.getView();
			if (AppPreferences.replaceAndEdit) {
				view.replaceBeforeEdit(tucheck);
			}
			tucheck.current = true;
			// The test ends when a call wraps past the last unit twice. The score is first-pass
			// passes over all units, rounded, e.g. 7 of 10 gives "70%". The summary and new-test
			// links replace the unit view.
			if (AppPreferences.testMode && lastUnitPass > 1) {
				AppPreferences.testEnd = true;
				int total = tunits.size();

				int p = 0;
				if (XLIFF.firstPassCounter > 0) {
					p = Math.round(XLIFF.firstPassCounter * 100f / total);
				}
				String score = p + "%";
				String html;
				String s = "<a href=learn>Tested phrases: " + total + "</a>";
				if (AppPreferences.testType == 1) {
                    String h = "<p align=\"left\"><b>Activation Test " + score + "</b></p><hr>";
					String s2 = "<a href=remove_correct>Strong activation: " + passed + "</a>";
					String s3 = "<a href=test>Mild activation: " + passedPartially + "</a>";
					html = h + "<p>" + s + "<br>" + s2 + "<br>" + s3 + "</p>";
				} else if (AppPreferences.testType == 2) {
                    String h = "<p align=\"left\"><b>Evaluation Test " + score + "</b></p><hr>";
					String s2 = "<a href=remove_correct>Passed: " + passed + "</a>";
					String s3 = "<a href=test>Failed: " + failed + "</a>";
					html = h + "<p>" + s + "<br>" + s2 + "<br>" + s3 + "</p>";
				} else {
                    String h = "<p align=\"left\"><b>Recognition Test " + score + "</b></p><hr>";
					String s2 = "<a href=remove_correct>Strong recognition: " + passed + "</a>";
					String s3 = "<a href=test>Mild recognition: " + passedPartially + "</a>";
					html = h + "<p>" + s + "<br>" + s2 + "<br>" + s3 + "</p>";
				}
			    StringBuffer sb = new StringBuffer(html);
			    sb.append("<br><p align=\"left\"><b>New Test</b><hr>");				
				sb.append("<a href=");
				sb.append("AT");
				sb.append(">");
				sb.append("Activation test");
				sb.append("</a>");
				sb.append("<br>");
				sb.append("<a href=");
				sb.append("ET");
				sb.append(">");
				sb.append("Evaluation test");
				sb.append("</a>");
				sb.append("<br>");
				sb.append("<a href=");
				sb.append("RT");
				sb.append(">");
				sb.append("Recognition test");
				sb.append("</a>");
				sb.append("</p>");

				view.setContent(sb.toString(), false);
			} else {
				view.browseToUnit(currentUnitNumber);
			}
			tucheck.current = false;
			// Leaves the cursor one past the shown unit.
			currentUnitNumber++;

			break;
		}

		if (tucheck != null) {

			XMLElement stuv = tucheck.getSource();
			XMLElement ttuv = tucheck.getTarget();

			if (stuv != null) {
				List slist = stuv.getChildren();
				List tlist = null;
				if (ttuv != null) {
					tlist = ttuv.getChildren();
				} else {
					// A unit without target gets a new one; for version 1 documents that are
					// neither external-tool nor TXML it starts in state "new" with the current
					// file's target language.
					ttuv = new DefaultXMLElement();
					ttuv.setName("target");
					if (!xliff.isExternalToolXLIFF && !xliff.isTXML && xliffVersion == 1) {
						ttuv.setAttribute("state", "new");
						ttuv.setAttribute("xml:lang", xliff.getCurrentFile().getAttribute("target-language"));					
					}
					tucheck.setTarget(ttuv);
					tlist = ttuv.getChildren();

				}

				// Placeholder numbering and the boundary-tag fields restart for this unit;
				// updateTU, makeSplitTU and the tag queries rely on these values until the next
				// load.
				smap.clear();
				stags = -1;

				tmap.clear();
				ttags = -1;

				hiddenNontransTags.clear();

				firstSourceTag = null;
				firstTargetTag = null;
				lastTargetTag = null;
				lastSourceTag = null;
				rangeID = -1;

				String[] sarr = getSourceElements(slist, true);
				String[] tarr = getTargetElements(tlist, true);

				String fsource = sarr[0];
				String ftarget = tarr[0];

				boolean isTargetEmpty = false;

				// Non-cracker targets count as empty when they have no string content apart from
				// tags; cracker targets only when the target has no children at all.
				if (!xliff.isCrackerXLIFF) {
					if (ftarget.length() > 0) {
						boolean hasString = XMLHelper.hasStringContent(ftarget);
						if (!hasString) {
							ftarget = "";
							isTargetEmpty = true;
						}
					} else {
						isTargetEmpty = true;
					}
				} else {
					if (tlist.isEmpty()) {
						isTargetEmpty = true;
					}
				}

				// Boundary tags are hidden from the editor when the preference is on or the unit
				// is flagged first; updateTU adds them back when writing.
				if (AppPreferences.hideBoundaryTags || tucheck.first) {

					// Without a target, leading and trailing source tags are peeled off and copied
					// to the target fields, so the translation is written inside the same tags.
					if (isTargetEmpty) {
						int exstag = -1;
						int indxs = -1;
						// firstTagsIndex gives the end of the start-tag pattern's first match;
						// everything up to there moves into firstSourceTag, repeated while the
						// text still starts with a placeholder.
						while (fsource.startsWith("<x")) {
							exstag = firstTagsIndex(fsource);
							if (exstag != -1) {
								if (firstSourceTag == null) {
									firstSourceTag = fsource.substring(0, exstag);
									firstTargetTag = firstSourceTag;
								} else {
									firstSourceTag += fsource.substring(0, exstag);
									firstTargetTag = firstSourceTag;
								}
								fsource = fsource.substring(exstag);
							} else {
								break;
							}
						}

						while (fsource.trim().endsWith(">")) {
							indxs = lastTagsIndex(fsource);
							if (indxs != -1) {
								if (lastSourceTag == null) {
									lastSourceTag = fsource.substring(indxs);
									lastTargetTag = lastSourceTag;
								} else {
									lastSourceTag = fsource.substring(indxs) + lastSourceTag;
									lastTargetTag = lastSourceTag;
								}
								fsource = fsource.substring(0, indxs);
							} else {
								break;
							}
						}
					} else {
						int exstag = -1;
						int exttag = -1;
						int indxs = -1;
						// With a target, tags are peeled only while both sides start with a
						// placeholder; if the collected prefixes differ, all prefix stripping is
						// undone and the full texts are shown.
						while (fsource.startsWith("<x") && ftarget.startsWith("<x")) {
							exstag = firstTagsIndex(fsource);
							if (exstag != -1) {
								exttag = firstTagsIndex(ftarget);
								if (exttag != -1) {
									if (firstSourceTag == null && firstTargetTag == null) {
										firstSourceTag = fsource.substring(0, exstag);
										firstTargetTag = ftarget.substring(0, exttag);
									} else {
										firstSourceTag += fsource.substring(0, exstag);
										firstTargetTag += ftarget.substring(0, exttag);
									}
									fsource = fsource.substring(exstag);
									ftarget = ftarget.substring(exttag);
								} else {
									break;
								}
							} else {
								break;
							}
						}

						if (firstSourceTag != null && firstTargetTag != null && !firstSourceTag.equals(firstTargetTag)) {
							firstSourceTag = null;
							firstTargetTag = null;
							fsource = sarr[0];
							ftarget = tarr[0];
						}

						// Trailing tags are peeled from both sides together; a mismatch resets
						// both prefixes and suffixes, since only matching boundary tags can be
						// restored on update.
						while (fsource.trim().endsWith(">") && ftarget.trim().endsWith(">")) {
							indxs = lastTagsIndex(fsource);
							if (indxs != -1) {
								int indxt = lastTagsIndex(ftarget);
								if (indxt != -1) {
									if (lastSourceTag == null && lastTargetTag == null) {
										lastSourceTag = fsource.substring(indxs);
										lastTargetTag = ftarget.substring(indxt);
									} else {
										lastSourceTag = fsource.substring(indxs) + lastSourceTag;
										lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
									}
									fsource = fsource.substring(0, indxs);
									ftarget = ftarget.substring(0, indxt);
								} else {
									break;
								}
							} else {
								break;
							}
						}

						if (lastSourceTag != null && lastTargetTag != null && !lastSourceTag.equals(lastTargetTag)) {
							firstSourceTag = null;
							firstTargetTag = null;
							lastSourceTag = null;
							lastTargetTag = null;
							fsource = sarr[0];
							ftarget = tarr[0];
						}

						// For uncleaned documents, on the last unit (the cursor already equals the
						// list size) trailing target tags are hidden even when the source has none
						// to match.
						if (xliff.isUncleaned && currentUnitNumber == tunits.size() && lastTargetTag == null) {
							while (ftarget.endsWith(">")) {
								int indxt = lastTagsIndex(ftarget);
								if (indxt != -1) {
									if (lastTargetTag == null) {
										lastTargetTag = ftarget.substring(indxt);
									} else {
										lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
									}
									ftarget = ftarget.substring(0, indxt);
								} else {
									break;
								}
							}
						}
					}
				}
				if (ftarget.length() > 0) {
					boolean hasString = XMLHelper.hasStringContent(ftarget);
					if (!hasString) {
						ftarget = "";
					}
				}
				isTargetSegEmpty = false;
				// The editor is loaded only when no automatic join follows; translation lookup
				// runs only when the target is empty.
				if (!autoJoin) {
					topui.getResourceView().getAIResource().setLanguageUnit(tucheck);
					// set lookup texts
					workflow.setLookupSegments(sarr[1], sarr[2], sarr[3]);
					// set source text and invoke translation lookup
					boolean lookup = false;
					if (ftarget.length() == 0) {
						lookup = true;
					}
					workflow.setSource(fsource, lookup);					
					// prevent updating parent properties when retrieved from memory
					topui.getTargetView().setEdited(false);
				}

				// Kept for the alt-trans comparison in updateTU.
				targetSegmentVersion = ftarget;
			}
		}
	}

	/**
	 * Read text from the previous segment to edit.
	 */
	private void setPrevTU() {
		// Backward counterpart of setNextTU: walks down from the cursor with the same skip rules,
		// shows the unit, loads it and leaves the cursor one before it. It differs in that test
		// mode only skips passed units, only skipTranslated (not the jump flag) selects the
		// translated-only branch, there is no test summary, and the editor is loaded even while
		// autoJoin is set.
		xliff.saved = false;
		workflow.setSource("", false);
		workflow.setTarget("");

		boolean isQA = project.isQAFilterWorkflow();
		boolean forwardCheck = false;

		if (suspendTagsMerging) {
			AppPreferences.mergeNeighboringTags = true;
		}

		while (currentUnitNumber >= 0) {

			// The first unit is always shown when the walk reaches it.
			if (currentUnitNumber == 0) {
				noskip = true;
			}
			
			Object o = tunits.get(currentUnitNumber);
			if (o == null || !(o instanceof XLIFFUnit)) {
				tucheck = null;
				currentUnitNumber--;
				continue;
			}
			tucheck = (XLIFFUnit) o;

			if (AppPreferences.testMode && tucheck.getState() == 2 && !noskip) {
				tucheck = null;
				currentUnitNumber--;
				continue;
			}

			if (tucheck.locked && AppPreferences.skipLocked) {
				tucheck = null;
				currentUnitNumber--;
				continue;
			}
			if (!tucheck.translate) {
				tucheck = null;
				currentUnitNumber--;
				continue;
			}
			String ts;
			if (AppPreferences.skipTranslated && !noskip && !isQA) {
				ts = tucheck.getTargetText().trim();
				// check if there is the target text. If yes don't
				// show segment for retranslation
				if (ts.length() > 0) {
					tucheck = null;
					currentUnitNumber--;
					continue;
				}
			} else {
				if (AppPreferences.skipPerfectMatches) {
					if (tucheck.getMatch() > 99 && tucheck.getMatchType() == 1 && !noskip && !isQA) {
						tucheck = null;
						currentUnitNumber--;
						continue;
					}
				}
				if (AppPreferences.skipAutoMatches) {
					if ((tucheck.getMatchType() == 2 || tucheck.getMatchType() == 3) && !noskip && !isQA) {
						tucheck = null;
						currentUnitNumber--;
						continue;
					}
				}
				if (AppPreferences.skipRepetions && tucheck.repetition && !noskip && !isQA) {
					// skip a translated repetition
					ts = tucheck.getTargetText().trim();
					if (ts.length() > 0) {
						tucheck = null;
						currentUnitNumber--;
						continue;
					}
				} else {
					if (AppPreferences.skipNoLetters) {
						// check if there are no letters or no word content
						if (!noskip && !isQA && isNoLetterSegment(tucheck)) {
							tucheck = null;
							currentUnitNumber--;
							continue;
						}
					}
					if (AppPreferences.skipNumbers) {
						// check if there are just segments with numbers
						if (tucheck.number && !noskip && !isQA) {
							tucheck = null;
							currentUnitNumber--;
							continue;
						}
					}
					if (AppPreferences.skipReviewed) {
						// check if target exists
						if (!noskip && !isQA) {
							XMLElement tut = tucheck.getTarget();
							if (tut != null) {
								int state = tucheck.getState();
								if (state == 1 || state == 2) {
									tucheck = null;
									currentUnitNumber--;
									// Running below zero wraps once to the last unit; a second
									// overrun shows the first unit with noskip.
									if (currentUnitNumber < 0) {
										if (!forwardCheck) {
											forwardCheck = true;
											currentUnitNumber = tunits.size() - 1;
											continue;
										}
										noskip = true;
										currentUnitNumber = 0;
									}
									continue;
								}
							}
						}
					}
				}
			}

			// a segment with empty source gets the source copied to the target and is skipped
			if (xliff.isExternalToolXLIFF) {
				String s = tucheck.getSourceText();
				if (s.trim().length() == 0) {
					copySourceToTarget(tucheck);
					tucheck = null;
					currentUnitNumber--;
					continue;
				}
				xlocksSource.clear();
				xlocksTarget.clear();
			}

			noskip = false;

			XliffView view = xliff.getView();
			if (AppPreferences.replaceAndEdit) {
				view.replaceBeforeEdit(tucheck);
			}
			tucheck.current = true;
			view.browseToUnit(currentUnitNumber);
			tucheck.current = false;
			currentUnitNumber--;

			break;
		}

		if (tucheck != null) {

			XMLElement stuv = tucheck.getSource();
			XMLElement ttuv = tucheck.getTarget();

			if (stuv != null) {
				List slist = stuv.getChildren();
				List tlist = null;
				if (ttuv != null) {
					tlist = ttuv.getChildren();
				} else {
					ttuv = new DefaultXMLElement();
					ttuv.setName("target");
					if (!xliff.isExternalToolXLIFF && !xliff.isTXML && xliffVersion == 1) {
						ttuv.setAttribute("state", "new");
						ttuv.setAttribute("xml:lang", xliff.getCurrentFile().getAttribute("target-language"));					
					}
					tucheck.setTarget(ttuv);
					tlist = ttuv.getChildren();
				}

				smap.clear();
				stags = -1;

				tmap.clear();
				ttags = -1;

				hiddenNontransTags.clear();

				firstSourceTag = null;
				firstTargetTag = null;
				lastTargetTag = null;
				lastSourceTag = null;
				rangeID = -1;
				
				String[] sarr = getSourceElements(slist, true);
				String[] tarr = getTargetElements(tlist, true);
				
				String fsource = sarr[0];
				String ftarget = tarr[0];
	
				boolean isTargetEmpty = false;

				if (!xliff.isCrackerXLIFF) {
					if (ftarget.length() > 0) {
						boolean hasString = XMLHelper.hasStringContent(ftarget);
						if (!hasString) {
							ftarget = "";
							isTargetEmpty = true;
						}
					} else {
						isTargetEmpty = true;
					}
				} else {
					if (tlist.isEmpty()) {
						isTargetEmpty = true;
					}
				}

				if (AppPreferences.hideBoundaryTags || tucheck.first) {
					
					if (isTargetEmpty) {
						int exstag = -1;
						int indxs = -1;
						while (fsource.startsWith("<x")) {
							exstag = firstTagsIndex(fsource);
							if (exstag != -1) {
								if (firstSourceTag == null) {
									firstSourceTag = fsource.substring(0, exstag);
									firstTargetTag = firstSourceTag;
								} else {
									firstSourceTag += fsource.substring(0, exstag);
									firstTargetTag = firstSourceTag;
								}
								fsource = fsource.substring(exstag);
							} else {
								break;
							}
						}

						while (fsource.trim().endsWith(">")) {
							indxs = lastTagsIndex(fsource);
							if (indxs != -1) {
								if (lastSourceTag == null) {
									lastSourceTag = fsource.substring(indxs);
									lastTargetTag = lastSourceTag;
								} else {
									lastSourceTag = fsource.substring(indxs) + lastSourceTag;
									lastTargetTag = lastSourceTag;
								}
								fsource = fsource.substring(0, indxs);
							} else {
								break;
							}
						}
					} else {
						int exstag = -1;
						int exttag = -1;
						int indxs = -1;
						while (fsource.startsWith("<x") && ftarget.startsWith("<x")) {
							exstag = firstTagsIndex(fsource);
							if (exstag != -1) {
								exttag = firstTagsIndex(ftarget);
								if (exttag != -1) {
									if (firstSourceTag == null && firstTargetTag == null) {
										firstSourceTag = fsource.substring(0, exstag);
										firstTargetTag = ftarget.substring(0, exttag);
									} else {
										firstSourceTag += fsource.substring(0, exstag);
										firstTargetTag += ftarget.substring(0, exttag);
									}
									fsource = fsource.substring(exstag);
									ftarget = ftarget.substring(exttag);
								} else {
									break;
								}
							} else {
								break;
							}
						}

						if (firstSourceTag != null && firstTargetTag != null && !firstSourceTag.equals(firstTargetTag)) {
							firstSourceTag = null;
							firstTargetTag = null;
							fsource = sarr[0];
							ftarget = tarr[0];
						}

						while (fsource.trim().endsWith(">") && ftarget.trim().endsWith(">")) {
							indxs = lastTagsIndex(fsource);
							if (indxs != -1) {
								int indxt = lastTagsIndex(ftarget);
								if (indxt != -1) {
									if (lastSourceTag == null && lastTargetTag == null) {
										lastSourceTag = fsource.substring(indxs);
										lastTargetTag = ftarget.substring(indxt);
									} else {
										lastSourceTag = fsource.substring(indxs) + lastSourceTag;
										lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
									}
									fsource = fsource.substring(0, indxs);
									ftarget = ftarget.substring(0, indxt);
								} else {
									break;
								}
							} else {
								break;
							}
						}

						if (lastSourceTag != null && lastTargetTag != null && !lastSourceTag.equals(lastTargetTag)) {
							firstSourceTag = null;
							firstTargetTag = null;
							lastSourceTag = null;
							lastTargetTag = null;
							fsource = sarr[0];
							ftarget = tarr[0];
						}

						// The cursor was already decremented, so the shown unit is the last when
						// cursor plus two equals the list size. Example: size 10, shown unit 9,
						// cursor 8.
						if (xliff.isUncleaned && currentUnitNumber + 2 == tunits.size() && lastTargetTag == null) {
							while (ftarget.endsWith(">")) {
								int indxt = lastTagsIndex(ftarget);
								if (indxt != -1) {
									if (lastTargetTag == null) {
										lastTargetTag = ftarget.substring(indxt);
									} else {
										lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
									}
									ftarget = ftarget.substring(0, indxt);
								} else {
									break;
								}
							}
						}
					}					
				}
				if (ftarget.length() > 0) {
					boolean hasString = XMLHelper.hasStringContent(ftarget);
					if (!hasString) {
						ftarget = "";
					}
				}
				// set lookup texts
				topui.getResourceView().getAIResource().setLanguageUnit(tucheck);
				workflow.setLookupSegments(sarr[1], sarr[2], sarr[3]);
				isTargetSegEmpty = false;
				boolean lookup = false;
				if (ftarget.length() == 0) {
					lookup = true;
				}
				workflow.setSource(fsource, lookup);
				// prevent updating parent properties when retrieved from memory
				topui.getTargetView().setEdited(false);
				targetSegmentVersion = ftarget;
			}
		}
	}

	/**
	 * Set new translatable units with diveded segments.
	 * 
	 * @param elem
	 *            XMLElement
	 * @param text
	 *            String
	 * @return boolean
	 */
	private boolean makeSplitTU(final XMLElement elem, String text) {
		// Writes text into elem: with no placeholders on either side the children are replaced by
		// the plain text; otherwise XMLHelper.parseSegment rebuilds the children through smap and
		// tmap, and its failure is returned as false.
		if (stags < 0 && ttags < 0) {
			// replace content wit plain text
			List list = elem.getChildren();
			list.clear();
			elem.setContent(0, text);
		} else {
			boolean correct = XMLHelper.parseSegment(elem, smap, tmap, text, true);
			if (!correct) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Update the new virtual translation unit.
	 * 
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public boolean updateVirtualTU() {
		// Writes the editor text into the virtual unit like updateTU, then hands the target back
		// to the joined units by position: each mrk child replaces the next unit's target
		// children, and each whole source or target element becomes the next unit's target,
		// renamed to target. Every joined unit gets the chosen state, and virtualTU is cleared so
		// the next update takes the normal path.
		String source = workflow.getSource();
		String target = workflow.getTarget();
		boolean emptyTarget = false;
		// An empty target is replaced by the source when copysource is on; otherwise it is flagged
		// so the tag-count check does not fire.
		if (target.length() == 0) {
			if (AppPreferences.copysource) {
				target = source;
			} else {
				emptyTarget = true;
			}
		} else if (stags >= 0 && (AppPreferences.autoTransferTags || transferTags)) {
			target = XMLHelper.tansferMissingTags(source, target);
		}

		// Hidden boundary tags go back on both sides before parsing.
		if (firstSourceTag != null) {
			source = firstSourceTag + source;
		}
		if (firstTargetTag != null) {
			target = firstTargetTag + target;
		}
		if (lastSourceTag != null) {
			source += lastSourceTag;
		}
		if (lastTargetTag != null) {
			target += lastTargetTag;
		}
		
		XMLElement tarXML = virtualTU.getTarget();

		if (stags < 0 && ttags < 0) {
			tarXML.getChildren().clear();
			tarXML.setContent(0, target);

			if (AppPreferences.editSource) {
				XMLElement srcXML = virtualTU.getSource();
				srcXML.getChildren().clear();
				srcXML.setContent(0, source);
			}
		} else {

			// replace external tool tags with SDL tags and vice versa
			if (xliff.isExternalToolXLIFF && xlocksSource.size() > 0) {
				Set keys = xlocksSource.keySet();
				tmap.clear();
				if (!xlocksTarget.isEmpty()) {
					Iterator valuesIterator = xlocksTarget.values().iterator();
					int kindex = 0;
					for (Iterator it = keys.iterator(); it.hasNext() && kindex < xlocksTarget.size();) {
						String s = it.next().toString();
						it.remove();
						kindex++;
						XMLElement targetLock = (XMLElement) valuesIterator.next();
						tmap.put(s, targetLock);
					}
				}
				Collection xelems = xlocksSource.values();
				if (!xelems.isEmpty()) {
					FileBody body = xliff.getCurrentFile().getBody();
					XMLElement[] xelements = body.createSDLLockedElement(xelems);
					int xindex = 0;
					for (Iterator it = keys.iterator(); it.hasNext();) {
						String s = it.next().toString();
						tmap.put(s, xelements[xindex]);
						xindex++;
					}
				}
			}

			// A parse failure returns false, and checkNextTU and checkPreviousTU then keep the
			// user on the unit.
			boolean correct = XMLHelper.parseSegment(tarXML, smap, tmap, target, true);
			if (!correct) {
				return false;
			}
			if (AppPreferences.editSource) {
				XMLElement srcXML = virtualTU.getSource();
				XMLHelper.parseSegment(srcXML, smap, tmap, source, false);
			}
			// When source and target tag counts differ and the target is not empty, documents
			// other than uncleaned, text or external-tool ones show a dialog; picking the first
			// option turns on automatic transfer for later updates, and either way the update is
			// refused so the user can fix the tags.
			if (!WorkflowManager.suspendQATagsCheck) {
				int i = XMLHelper.countTags(source);
				int j = XMLHelper.countTags(target);
				if (i != j) {
					if (!emptyTarget) {
						// not for uncleaned, text or external tool formats
						String formatName = xliff.getFormat();
						if (formatName.indexOf("Uncleaned") == -1 && !formatName.startsWith("Text")
								&& !xliff.isExternalToolXLIFF) {
							String[] options = { ResourceBundle.getBundle("linguist/Bundle",
									AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER OF TAGS"),
									ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
											.getString("CONTROLLED TRANSFER OF TAGS") };
							int k = JOptionPane.showOptionDialog(
									topui,
									ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
											.getString(
													"TRANSFER SOURCE TAGS TO TARGET. TYPE A TAG NUMBER AND PRESS ESC KEY."),
									ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
											.getString("TAGS QA"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
									null, options, ResourceBundle.getBundle("linguist/Bundle",
											AppPreferences.getUserLocale()).getString(
											"CONTROLLED TRANSFER OF TAGS"));
							// automatic tags transfer
							if (k == 0) {
								transferTags = true;
							}
							return false;
						}
					}
				}
			} else {
				WorkflowManager.suspendQATagsCheck = true;
			}
		}
		TargetView trview = topui.getTargetView();
		int state = trview.getTUState();

		// return joined segments
		if (joinedTUs != null) {
			// i walks joinedTUs in step with the pieces found, so pieces and units are matched
			// purely by order; pieces beyond the unit count are ignored.
			XMLElement vt = virtualTU.getTarget();
			List vts = vt.getChildren();
			int i = 0;
			for (Iterator iterator = vts.iterator(); iterator.hasNext();) {
				Object next = iterator.next();
				if (next instanceof XMLElement) {
					XMLElement e = (XMLElement) next;
					String n = e.getName();
					if (n.equals("mrk")) {
						if (i < joinedTUs.size()) {
							XLIFFUnit ju = (XLIFFUnit) joinedTUs.get(i);
							XMLElement te = ju.getTarget();
							List ch = te.getChildren();
							if (ch != null) {
								ch.clear();
							}
							te.addChild(e);
							i++;
						}
					} else if (n.equals("source") || n.equals("target")) {
						if (i < joinedTUs.size()) {
							XLIFFUnit ju = (XLIFFUnit) joinedTUs.get(i);
							XMLElement jut = ju.getTarget();
							if (jut != null) {
								ju.getChildren().remove(jut);
							}
							e.setName("target");
							ju.setTarget(e);
							i++;
						}
					}
				}
			}	

			// Only view states 1 and 2 are written, as statuses 1 and 4.
			for (Iterator iterator = joinedTUs.iterator(); iterator.hasNext();) {
				XLIFFUnit next = (XLIFFUnit) iterator.next();
				next.join(false);
				if (state == 1) {
					xliff.setStatus(next, 1);
				} else if (state == 2) {
					xliff.setStatus(next, 4);
				}

				// update corresponding parent segment
				if (xliff.isExternalToolXLIFF) {
					next.updateParentTargetSegment();
				}
			}
			joinedTUs.clear();
			joinedTUs = null;
		}

		virtualTU.getSourceText();
		String alltarget = virtualTU.getTargetText();

		if (AppPreferences.clipboardTargetSegment) {
			if (!AppPreferences.clipboardHTMLExport) {
				topui.getResourceView().addTargetToClipboard(alltarget);
			} else {
				String htmlTarget = virtualTU.getTargetXMLText();
				topui.getResourceView().addHTMLTargetToClipboard(htmlTarget);
			}
		}
		if (countTargetWords) {
			workflow.updateCount(alltarget);
		}

		// Clearing it sends the next updateTU down the normal path.
		virtualTU = null;

		return true;
	}

	/**
	 * Update the new translatin unit data.
	 * 
	 * @return boolean - true if translation unit update is performed without errors
	 */
	@SuppressWarnings("unchecked")
	public boolean updateTU() {
		// Writes the editor text back into tucheck and returns false when the text cannot be
		// written, so the caller stays on the unit. It reattaches hidden boundary tags, parses the
		// target (and the source when editable) through the tag maps, checks the tag count,
		// applies the state chosen in the target view, updates match labels and memory, and may
		// copy the target to the clipboard.
		if (virtualTU != null) {
			return updateVirtualTU();
		}
		
		if (tucheck != null) {
			String source = workflow.getSource();
			String target = workflow.getTarget();

			boolean emptyTarget = false;
			// Same empty-target and tag-transfer rules as updateVirtualTU.
			if (target.length() == 0) {
				if (AppPreferences.copysource) {
					target = source;
				} else {
					emptyTarget = true;
				}
			} else if (stags >= 0 && (transferTags || AppPreferences.autoTransferTags)) {
				target = XMLHelper.tansferMissingTags(source, target);
			}

			if (firstSourceTag != null) {
				source = firstSourceTag + source;
			}
			if (firstTargetTag != null) {
				target = firstTargetTag + target;
			}
			if (lastSourceTag != null) {
				source += lastSourceTag;
			}
			if (lastTargetTag != null) {
				target += lastTargetTag;
			}
			XMLElement tarXML = tucheck.getTarget();
			// Without placeholders an empty target leaves the stored target untouched. Binary mode
			// always rewrites the source, falling back to the target text when the source is
			// empty.
			if (stags < 0 && ttags < 0) {
				if (!emptyTarget) {
					tarXML.getChildren().clear();
					tarXML.setContent(0, target);
				}
				if (binaryMode) {
					XMLElement srcXML = tucheck.getSource();
					srcXML.getChildren().clear();
					if (source.length() > 0) {
						srcXML.setContent(0, source);
					} else {
						srcXML.setContent(0, target);
					}
				} else {
					if (AppPreferences.editSource) {
						XMLElement srcXML = tucheck.getSource();
						srcXML.getChildren().clear();
						srcXML.setContent(0, source);
					}
				}
			} else {

				// replace external tool tags with SDL tags and vice versa
				if (xliff.isExternalToolXLIFF && xlocksSource.size() > 0) {
					FileBody body = xliff.getCurrentFile().getBody();
					Set keys = xlocksSource.keySet();
					tmap.clear();
					if (!xlocksTarget.isEmpty()) {
						Iterator valuesIterator = xlocksTarget.values().iterator();
						int kindex = 0;
						for (Iterator it = keys.iterator(); it.hasNext() && kindex < xlocksTarget.size();) {
							String s = it.next().toString();
							it.remove();
							kindex++;
							XMLElement targetLock = (XMLElement) valuesIterator.next();
							tmap.put(s, targetLock);
						}
					}
					Collection xelems = xlocksSource.values();
					if (!xelems.isEmpty()) {
						XMLElement[] xelements = body.createSDLLockedElement(xelems);
						int xindex = 0;
						for (Iterator it = keys.iterator(); it.hasNext();) {
							String s = it.next().toString();
							tmap.put(s, xelements[xindex]);
							xindex++;
						}
					}
				}

				boolean correct = XMLHelper.parseSegment(tarXML, smap, tmap, target, true);
				if (!correct) {
					return false;
				}
				if (AppPreferences.editSource) {
					XMLElement srcXML = tucheck.getSource();
					XMLHelper.parseSegment(srcXML, smap, tmap, source, false);
				}
				if (!WorkflowManager.suspendQATagsCheck) {
					int i = XMLHelper.countTags(source);
					int j = XMLHelper.countTags(target);
					if (i != j) {
						if (!emptyTarget) {
							// not for uncleaned, text or external tool formats
							String formatName = xliff.getFormat();
							if (formatName.indexOf("Uncleaned") == -1 && !formatName.startsWith("Text")
									&& !xliff.isExternalToolXLIFF) {
								String[] options = {
										ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
												.getString("AUTOMATIC TRANSFER OF TAGS"),
										ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
												.getString("CONTROLLED TRANSFER OF TAGS") };
								int k = JOptionPane
										.showOptionDialog(
												topui,
												ResourceBundle
														.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
														.getString(
																"TRANSFER SOURCE TAGS TO TARGET. TYPE A TAG NUMBER AND PRESS ESC KEY."),
												ResourceBundle.getBundle("linguist/Bundle", AppPreferences
														.getUserLocale()).getString("TAGS QA"),
												JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,
												ResourceBundle.getBundle("linguist/Bundle",
														AppPreferences.getUserLocale()).getString(
														"CONTROLLED TRANSFER OF TAGS"));
								// automatic tags transfer
								if (k == 0) {
									transferTags = true;
								}
								return false;
							}
						}
					}
				} else {
					WorkflowManager.suspendQATagsCheck = true;
				}
			}
			TargetView trview = topui.getTargetView();
			// View states map to statuses 1→1, 2→4, 4→2 and 5→3. State 3 on cracker documents
			// keeps the loaded target as an alt-trans when the edit changed it, e.g. "Old" edited
			// to "New" adds an alt-trans holding "Old".
			int state = trview.getTUState();
			if (state == 1) {
				xliff.setStatus(tucheck, 1);
			} else if (state == 2) {
				xliff.setStatus(tucheck, 4);
			} else if (state == 3 && xliff.isCrackerXLIFF) {
				String currentTarget = workflow.getTarget();
				// store last translation
				if (targetSegmentVersion != null && targetSegmentVersion.length() > 0 && currentTarget.length() > 0
						&& !currentTarget.equals(targetSegmentVersion)) {
					// create alt-trans element
					createAltTransForLastVersion();
				}
			} else if (state == 4) {
				xliff.setStatus(tucheck, 2);
			} else if (state == 5) {
				xliff.setStatus(tucheck, 3);
			}

			// After a manual edit, a non-empty target can be relabelled as match (0, 5) when
			// either label preference is on; an emptied target loses its match. Only cracker
			// documents ask for the match change to be stored.
			if (trview.isEdited()) {
				boolean storeMatch = false;
				if (xliff.isCrackerXLIFF) {
					storeMatch = true;
				}
				if (!emptyTarget) {
					tucheck.edited = false;
					if (AppPreferences.labelHT || AppPreferences.labelEdited) {
						tucheck.removeMatch(false);
						tucheck.setMatch(0, 5, storeMatch);
					}
				} else {
					tucheck.edited = false;
					tucheck.removeMatch(storeMatch);
				}				
			}

			// write target metadata if XLIFF is part of external tools operations
			if (xliff.isExternalToolXLIFF) {
				tucheck.updateParentTargetSegment();
			}

			String allsource = tucheck.getSourceText();
			String alltarget = tucheck.getTargetText();

			// check if we have source text to avoid empty segments in memory
			if (allsource.length() > 0) {
				// no propagation for uncleaned files or when disabled in preferences
				boolean prop = true;
				if (xliff.isUncleaned || !AppPreferences.propagate) {
					prop = false;
				}
				xliff.addToMemory(allsource, tucheck, prop, true);
			}

			if (AppPreferences.clipboardTargetSegment) {
				if (!AppPreferences.clipboardHTMLExport) {
					topui.getResourceView().addTargetToClipboard(alltarget);
				} else {
					String htmlTarget = tucheck.getTargetXMLText();
					topui.getResourceView().addHTMLTargetToClipboard(htmlTarget);
				}
			}
			if (countTargetWords) {
				workflow.updateCount(alltarget);
			}
		}

		return true;
	}

	/**
	 * Show default answer.
	 * 
	 * @param i
	 *            int
	 * @param unit
	 *            int
	 */
	private void showTestAnswer(final int i, final int unit) {
		// Shows the answer for a while before moving on: the target pane is locked and inProgress
		// blocks navigation and answer changes. A low-priority thread waits 250 ms for status 2,
		// 100 ms for result 4, 1500 ms for result 3 in activation tests and 1000 ms otherwise,
		// then on the Swing thread clears the target, shows the unit again, clears the stored
		// wrong answer for results 3 and above, and unlocks.
		inProgress = true;
		topui.getTargetPane().setEditable(false);
		final int status = answerStatus;
		Thread th = new Thread() {
			public void run() {
				int waitTime;
				if (status == 2) {
					waitTime = 250;
				} else if (i == 4) {
					waitTime = 100;
				} else if (i == 3 && AppPreferences.testType == 1) {
					waitTime = 1500;
				} else {
					waitTime = 1000;
				}

				try {
					Thread.currentThread();
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						workflow.setTarget("");
						XliffView view = xliff.getView();
						view.browseToUnit(unit);

						if (tucheck != null) {
							if (i >= 3) {
								tucheck.setIncorrectAnswer(null);
							}
						}
						topui.getTargetPane().setEditable(true);
						inProgress = false;
					}
				});
			}
		};
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * Check if segment is translated correctly in the translation test mode.
	 * 
	 * @return next unit status
	 */
	private int testTU() {
		// Scores the typed answer against the trimmed source, or the trimmed target for test type
		// 3. Returns 1 with no unit, 2 for a match or answer status 2, 4 for status 3 or an empty
		// answer under status 1, and 3 for other wrong answers. A correct answer counts towards
		// the first-pass score only if the unit was never missed; a wrong one undoes a counted
		// pass of a unit in state 2, never below zero.
		if (tucheck == null) {
			return 1;
		}
		// check translation
		String answer = workflow.getTarget();
		String trimmedAnswer = answer.trim();		
		String testedPhrase;
		if (AppPreferences.testType == 3) {
			testedPhrase = tucheck.getTargetString().trim();
		} else {
			testedPhrase = tucheck.getSourceString().trim();
		}
		boolean check = false;
		if (trimmedAnswer.equals(testedPhrase)) {
			check = true;
		}
		// wrong answer
		if (!check && answerStatus != 2) {

			int i = 3;
			if (answerStatus == 3) {
				i = 4;

				// The shown answer is prefixed with a mark and a space, so the caret goes two
				// characters past the answer text.
				workflow.setTarget("\u2717 ");
				topui.getTargetPane().setCaretPosition(2);
			} else {
				workflow.setTarget("\u2717 " + trimmedAnswer);
				topui.getTargetPane().setCaretPosition(trimmedAnswer.length() + 2);
			}
			// no answer given
			if (answerStatus == 1 && trimmedAnswer.length() == 0) {
				i = 4;
				answer = " ";
			}

			tucheck.setIncorrectAnswer(answer);

			tucheck.missed++;
			int state = tucheck.getState();
			if (state == 2) {
				if (XLIFF.firstPassCounter > 0) {
					XLIFF.firstPassCounter--;
				}
			}
			xliff.setStatus(tucheck, 3);
			return i;
		}
		workflow.setTarget("\u2713 " + trimmedAnswer);
		topui.getTargetPane().setCaretPosition(trimmedAnswer.length() + 2);
		if (tucheck.missed == 0) {
			XLIFF.firstPassCounter++;
		}

		xliff.setStatus(tucheck, 2);
		return 2;
	}

	/**
	 * Create alternative translation if a new target replaces existing one.
	 */
	private void createAltTransForLastVersion() {
		// Stores the target text loaded with the unit as a new alt-trans child of tucheck.
		DefaultXMLElement target = new DefaultXMLElement();
		target.setContent(0, targetSegmentVersion);
		target.setName("target");

		AltTrans alt = new AltTrans();
		alt.setName("alt-trans");
		alt.addChild(target);

		tucheck.addChild(alt);
	}

	/**
	 * Get test in progress status.
	 * 
	 * @return boolean
	 */
	public boolean checkInProgress() {
		return inProgress;
	}

	/**
	 * Flash next segment.
	 */
	public void flashNextTU() {
		// Shows the unit at the cursor in the view without loading it into the editor, wrapping to
		// 0 past the end, and sets flash so the next checkNextTU scores it through testTU instead
		// of writing it back.
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		}
		FileBody body = currentFile.getBody();

		tunits = body.getTransUnits();
		if (tunits.isEmpty()) {
			return;
		}
		if (direction == -1) {
			currentUnitNumber += 2;
		}
		if (currentUnitNumber == -1) {
			setCheckStart(0);
		}
		direction = 1;

		if (currentUnitNumber >= tunits.size()) {
			currentUnitNumber = 0;
		}

		xliff.setLastID(Integer.toString(currentUnitNumber));

		Object o = tunits.get(currentUnitNumber);
		if (o != null && o instanceof XLIFFUnit) {
			tucheck = (XLIFFUnit) o;

			XliffView view = xliff.getView();
			view.browseToUnit(currentUnitNumber);
			currentUnitNumber++;
			flash = true;
		}
	}

	/**
	 * Get next translatable text segment from the start.
	 */
	public void checkNextTU() {
		// Moves to the next unit. It first picks the list to walk (filtered, glued or the current
		// file), aligns the cursor for the forward direction, then scores the shown unit in test
		// or flash mode or writes it back otherwise, wraps or stops at the end, loads the next
		// unit through setNextTU and switches project, file title and highlight to that unit.
		// Nothing happens while an answer is on screen or after a test has ended.
		if (inProgress) {
			return;
		}
		if (AppPreferences.testMode) {
			if (AppPreferences.testEnd) {
				return;
			}
		}
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		}
		boolean filter = false;
		boolean glue = false;
		// Filtered units take priority over glued units, which take priority over the current
		// file's own list.
		tunits = xliff.getView().getFilteredUnits();

		if (tunits == null) {
			// glued units of all files
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = currentFile.getBody();
				tunits = body.getTransUnits();
			} else {
				glue = true;
			}
		} else {
			filter = true;
		}
		if (tunits.isEmpty()) {
			cancelCheck();
			return;
		}
		if (direction == -1) {
			currentUnitNumber += 2;
		}
		if (currentUnitNumber == -1) {
			setCheckStart(0);
		}
		direction = 1;

		if (AppPreferences.testMode || flash) {
			// test activation or unconfirmed text has been shown
			if (answerStatus > 0) {
				int i = testTU();

				// A miss starts the repeat counter used by setNextTU. Unless skipping is chosen,
				// the answer for the unit just scored (one before the cursor) is shown and
				// navigation stops until the next call.
				if (i > 1) {
					if (i >= 3) {
						if (missedUnitNumber == -1) {
							missedUnitNumber = 0;
							testUnitCounter = 0;
						}
					}
					if (!skipAnswer) {
						showTestAnswer(i, currentUnitNumber - 1);
						return;
					}
					skipAnswer = false;
					answerStatus = 0;
				}
			}
		} else {
			boolean correct = updateTU();
			if (!correct) {
				return;
			}
		}

		flash = false;

		// At the end, a QA filter workflow over filtered or glued units stays on the last unit;
		// other filtered or glued walks wrap to 0. For a single file, project modes above 100 stay
		// on the last unit, and other modes wrap and reset the test repeat counters.
		if (currentUnitNumber >= tunits.size()) {
			if (filter || glue) {
				if (project.isQAFilterWorkflow()) {
					if (tunits.size() > 0) {
						XliffView view = xliff.getView();
						view.setLastTU(true);
						view.browseToUnit(tunits.size() - 1);
					}
					return;
				}
				currentUnitNumber = 0;
			} else {
				if (project.mode > 100) {
					if (tunits.size() > 0) {
						XliffView view = xliff.getView();
						view.browseToUnit(tunits.size() - 1);
					}
					return;
				}
				missedUnitNumber = -1;
				testUnitCounter = 0;
				currentUnitNumber = 0;
			}
		}

		if (!filter) {
			xliff.setLastID(Integer.toString(currentUnitNumber));
		}		
		setNextTU();

		// switch to the project of the selected unit
		if (tucheck != null) {
			int projectID = tucheck.getProjectID();
			// filtered or glued units
			if (filter || glue) {
				int currentID = xliff.getID();
				if (currentID != projectID) {
					project.setXLIFF(projectID);
					xliff = project.getXLIFF();
					xliff.saved = false;
					String p = xliff.getPath();
					if (p != null) {
						project.setTitleSession(p);
					}
				}
			}
		}

		if (tucheck != null) {
			int fileID = tucheck.getFileID();
			// filtered document
			if (filter) {
				boolean current = xliff.isCurrentFile(fileID);
				if (!current) {
					XliffFile xfile = xliff.getFile(fileID);
					if (xfile != null) {
						project.setTitleSession(xfile.getShortName());
					}
				} else {
					project.setTitleSession(xliff.getCurrentFile().getShortName());
				}

			} else if (glue) {
				// glued units: switch to the file of the selected unit
				boolean change = xliff.setCurrentFile(fileID);
				if (change) {
					XliffFile xfile = xliff.getCurrentFile();
					if (xfile != null) {
						project.setTitleSession(xfile.getShortName());
					}
				}
			}
			highlightSegment(false);
		}

		if (autoJoin) {
			autoJoin = false;
			joinTU();
		}

	}

	/**
	 * Get previous translatable text segment from the end.
	 * 
	 */
	public void checkPreviousTU() {
		// Backward counterpart of checkNextTU: the same list choice, write-back or scoring and
		// project/file switching, with wrap-around from the first unit to the last and setPrevTU
		// loading the unit. The highlight is shown with its backward flag.
		if (inProgress) {
			return;
		}
		if (AppPreferences.testMode) {
			if (AppPreferences.testEnd) {
				return;
			}
		}
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		}

		boolean filter = false;
		boolean glue = false;
		tunits = xliff.getView().getFilteredUnits();

		if (tunits == null) {
			// glued units of all files
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = currentFile.getBody();
				tunits = body.getTransUnits();
			} else {
				glue = true;
			}
		} else {
			filter = true;
		}
		
		int size = tunits.size();
		if (size == 0) {
			cancelCheck();
			return;
		}

		// After a forward step the cursor is one past the shown unit; subtracting two points at
		// the unit before it.
		if (direction == 1) {
			currentUnitNumber -= 2;
		}
		direction = -1;

		if (AppPreferences.testMode || flash) {
			// test activation in progress or unconfirmed text has been shown
			if (answerStatus > 0) {
				int i = testTU();

				if (i > 1) {
					// After the shift, cursor plus one is the unit just answered. Example: unit 5
					// shown going forward leaves cursor 6, the shift gives 4, so the answer for
					// unit 5 is shown.
					showTestAnswer(i, currentUnitNumber + 1);
					return;
				}
			}
		} else {
			boolean correct = updateTU();
			if (!correct) {
				return;
			}
		}

		flash = false;

		if (currentUnitNumber < 0) {
			currentUnitNumber = size - 1;
		}
		// The last browsing position goes to the XLIFF for glued or non-cracker documents and to
		// the current file otherwise; it is not stored for filtered lists.
		if (!filter) {
			// set last browsing position
			if (glue || !xliff.isCrackerXLIFF) {
				xliff.setLastID(Integer.toString(currentUnitNumber));
			} else {
				currentFile.setLastID(Integer.toString(currentUnitNumber));
			}
		}
		
		setPrevTU();

		// switch to the project of the selected unit
		if (tucheck != null) {
			int projectID = tucheck.getProjectID();
			// filtered or glued units
			if (filter || glue) {
				int currentID = xliff.getID();
				if (currentID != projectID) {
					project.setXLIFF(projectID);
					xliff = project.getXLIFF();
					xliff.saved = false;
					String p = xliff.getPath();
					if (p != null) {
						project.setTitleSession(p);
					}
				}
			}
		}

		if (tucheck != null) {
			int fileID = tucheck.getFileID();
			// filtered document
			if (filter) {
				boolean current = xliff.isCurrentFile(fileID);
				if (!current) {
					XliffFile xfile = xliff.getFile(fileID);
					if (xfile != null) {
						project.setTitleSession(xfile.getShortName());
					}
				} else {
					project.setTitleSession(xliff.getCurrentFile().getShortName());
				}

			} else if (glue) {
				// glued units: switch to the file of the selected unit
				boolean change = xliff.setCurrentFile(fileID);
				if (change) {
					XliffFile xfile = xliff.getCurrentFile();
					if (xfile != null) {
						project.setTitleSession(xfile.getShortName());
					}
				}
			}

			highlightSegment(true);
		}
	}
	
	public boolean isTargetSegmentEmpty() {
		return isTargetSegEmpty;
	}
	
	/**
	 * Get current translatable unit.
	 * 
	 * @return XLIFFUnit
	 */
	public XLIFFUnit getCheckTransUnit() {
		return tucheck;
	}

	/**
	 * Returns the end offset of the first match of the start-tag pattern, or -1. find searches the
	 * whole string, so callers only use it on text that starts with a placeholder.
	 */
	private int firstTagsIndex(final String s) {
		int i = -1;
		Matcher m = startTagsPattern.matcher(s);
		boolean b = m.find();
		if (b) {
			i = m.end();
		}
		return i;
	}

	/**
	 * Returns the start offset of the first match of the end-tag pattern, not of the last one, or
	 * -1; callers use it while the text ends with ">".
	 */
	private int lastTagsIndex(final String s) {
		int i = -1;
		Matcher m = endTagsPattern.matcher(s);
		boolean b = m.find();
		if (b) {
			i = m.start();
		}
		return i;
	}

	/**
	 * Force displaying of the currently edited translatin segment.
	 * 
	 * @param back
	 *            boolean
	 */
	public void highlightSegment(final boolean back) {
		// Shows the shown unit's target text in the HTML preview and, outside project mode 3,
		// highlights it in the document editor. In office mode 1 the first translatable found
		// (project, workflow, then resource view) highlights the stored range; otherwise editor
		// API 1 searches the text. Units with an empty target are not highlighted.
		if (tucheck == null) {
			return;
		}
		int fileID = tucheck.getFileID();
		String s = tucheck.getTargetText();
		if (s.length() == 0) {
			return;
		}
		// show the segment in the HTML preview
		if (s != null && s.length() > 0) {
			rview.realTimeHTMLSourcePreview(s, back);
		}
		if (project.mode == 3) {
			return;
		}
		XliffFile xfile = xliff.getFile(fileID);
		int libreOfficeMode = project.getLibreOfficeMode();
		if (xfile != null && libreOfficeMode == 1) {
			Translatable t = project.getTranslatable(xfile);
			if (t != null) {
				t.highlightSegment(rangeID, -1, s);
			} else {
				t = workflow.getTranslatable();
				if (t != null) {
					t.highlightSegment(rangeID, -1, s);
				} else {
					t = rview.getExternalTranslatable();
					if (t != null) {
						t.highlightSegment(rangeID, -1, s);
					}
				}
			}
		} else {
			if (AppPreferences.editorAPI == 1) {
				rview.searchInLibreOffice(s, null);
			}
		}
	}

	/**
	 * Copy source to target for cases of no difference.
	 * 
	 * @param tu
	 *            XLIFFUnit
	 */
	@SuppressWarnings("unchecked")
	private void copySourceToTarget(final XLIFFUnit tu) {
		// Fills the unit's target with the source's children when the target is missing or has no
		// children; a target with content is left unchanged. A new target gets state and language
		// as in setNextTU.
		XMLElement ttuv = tu.getTarget();
		if (ttuv == null) {
			ttuv = new DefaultXMLElement();
			ttuv.setName("target");
			if (!xliff.isExternalToolXLIFF && !xliff.isTXML && xliffVersion == 1) {
				ttuv.setAttribute("state", "new");
				ttuv.setAttribute("xml:lang", xliff.getCurrentFile().getAttribute("target-language"));			
			}
			tu.setTarget(ttuv);

			XMLElement stuv = tu.getSource();

			if (stuv != null) {
				List list = stuv.getChildren();
				for (int i = 0; i < list.size(); i++) {
					// add source content
					Object object = list.get(i);
					ttuv.addChild(object);
				}
			}
		} else {
			List tch = ttuv.getChildren();
			if (tch.isEmpty()) {
				XMLElement stuv = tu.getSource();

				if (stuv != null) {
					List list = stuv.getChildren();
					for (int i = 0; i < list.size(); i++) {
						// add source content
						Object object = list.get(i);
						ttuv.addChild(object);
					}
				}
			}
		}
	}

	/**
	 * True when noLettersRegEx finds a match anywhere in the unit's source text, since find is
	 * used rather than a whole-string match.
	 */
	private boolean isNoLetterSegment(final XLIFFUnit tu) {
		boolean noLetter = false;
		String s = tu.getSourceText();
		if (s != null) {
			Matcher m = noLetterPattern.matcher(s);
			boolean b = m.find();
			if (b) {
				noLetter = true;
			}
		}
		return noLetter;
	}

	/**
	 * Get formatting.
	 * 
	 * @param tid
	 *            String
	 * @return String
	 */
	public String getTagsFormat(final String tid) {
		// Builds HTML opening tags for the formatting of g elements behind the opening
		// placeholders in tid, or in the hidden leading tags when tid is null. Each "<xN" match is
		// looked up in smap, and bold, italic, underline, subscript and superscript flags of the
		// project tag with the element's id add "<b>", "<i>", "<u>", "<sub>" and "<sup>". Returns
		// null when nothing applies.
		Matcher m;
		if (tid == null) {
			if (firstSourceTag == null) {
				return null;
			}
			m = xtagsPattern.matcher(firstSourceTag);
		} else {
			m = xtagsPattern.matcher(tid);
		}
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String s = m.group();
			if (s.startsWith("</")) {
				continue;
			}
			s = s.substring(1);
			Object ot = smap.get(s);
			if (ot != null) {
				XMLElement elem = (XMLElement) ot;
				// formatting of g tags from the project tags
				String name = elem.getName();
				if (name.equals("g")) {
					String id = elem.getAttribute("id");
					if (id != null) {
						Tag tag = Project.getTag(id);
						if (tag != null) {
							if (tag.isBold()) {
								sb.append("<b>");
							}
							if (tag.isItalic()) {
								sb.append("<i>");
							}
							if (tag.isUnderline()) {
								sb.append("<u>");
							}
							if (tag.isSubscript()) {
								sb.append("<sub>");
							}
							if (tag.isSuperscript()) {
								sb.append("<sup>");
							}
						}
					}
				}
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return null;
	}

	/**
	 * Rebuilds original markup for the placeholders in tid: an ntr element yields its text, and
	 * for non-cracker documents other elements yield an opening tag with all their attributes or a
	 * closing tag for "</xN". Target lookups fall back to smap. Example: "<x0>" mapped to a g
	 * element with id="1" gives "<g id="1">"; cracker elements other than ntr add nothing.
	 */
	public String getTagsXML(String tid, boolean source) {
		Matcher m = xtagsPattern.matcher(tid);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// starting tag
			boolean endTag = false;
			String s = m.group();
			// ending tag
			if (s.startsWith("</")) {
				s = s.substring(2);
				endTag = true;
			} else {
				s = s.substring(1);
			}
			Object ot;
			if (source) {
				ot = smap.get(s);
			} else {
				ot = tmap.get(s);
				if (ot == null) {
					ot = smap.get(s);
				}
			}
			if (ot != null) {
				XMLElement elem = (XMLElement) ot;
				// Non translatable text
				String name = elem.getName();
				if (name.equals("ntr")) {
					sb.append(elem.getContent(0));
					continue;
				}
				// XLIFF open-ended tag with attributes
				if (!xliff.isCrackerXLIFF) {
					sb.append('<');
					if (endTag) {
						sb.append('/');
						sb.append(name);
						sb.append('>');
						continue;
					}
					sb.append(name);

					LinkedHashMap attrMap = elem.getAttributes();
					if (attrMap != null) {
						Set set = attrMap.keySet();
						for (Iterator i = set.iterator(); i.hasNext();) {
							sb.append(" ");
							String s2 = (String) i.next();
							sb.append(s2);
							sb.append('=');
							sb.append('\"');
							s2 = (String) attrMap.get(s2);
							sb.append(s2);
							sb.append('\"');
						}
					}
					sb.append('>');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the live list of {placeable text, placeholder tag} pairs for the shown unit's
	 * source; it is cleared on each load.
	 */
	public ArrayList getHiddenNontranslatableTags() {
		return hiddenNontransTags;
	}

	/**
	 * Remove current unit from memory and model.
	 */
	public void removeTU() {

		// Deletes the shown unit from the nextTU chain, the file body and both view lists, removes
		// its first-pass credit when it was approved, then moves to the next unit and clears the
		// view if none is left.
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null || tucheck == null) {
			return;
		}
		XLIFFUnit prevTU = tucheck.previousTU;
		XLIFFUnit nextTU = tucheck.nextTU;

		if (prevTU != null) {
			prevTU.nextTU = nextTU;
		}
		if (nextTU != null) {
			nextTU.previousTU = prevTU;
		}

		// removes from project model
		currentFile.getBody().removeTransUnit(tucheck);

		// removes from memory
		List ftunits = xliff.getView().getFilteredUnits();
		if (ftunits != null) {
			ftunits.remove(tucheck);
		}
		List gunits = xliff.getView().getGluedUnits();
		if (gunits != null) {
			gunits.remove(tucheck);
		}

		String attr = tucheck.getAttribute("approved");
		if (attr != null && attr.equals("yes")) {
			if (XLIFF.firstPassCounter > 0) {
				XLIFF.firstPassCounter--;
			}
		}

		// decrement counting from removed segment
		currentUnitNumber--;
		if (currentUnitNumber == tunits.size()) {
			currentUnitNumber--;
		}
		checkNextTU();

		if (tucheck == null) {
			// if no next units exist clear contents
			XliffView view = xliff.getView();
			view.clearContents();
		}
	}

	/**
	 * Removes the units after tu that have neither source nor target, and returns the unit after
	 * them, so a join shifts the content of that unit.
	 */
	private XLIFFUnit nextWithContent(XLIFFUnit tu) {
		XLIFFUnit next = tu.nextTU;
		while (next != null && next.getSource().getChildren().isEmpty() && next.getTarget().getChildren().isEmpty()) {
			removeTU(next);
			next = next.nextTU;
		}
		return next;
	}

	/**
	 * Remove a translation unit from the file model and the unit lists.
	 * 
	 * @param removeTU
	 *            XLIFFUnit
	 */
	private void removeTU(final XLIFFUnit removeTU) {
		// Same unlinking and removal as removeTU() for any given unit, without touching the cursor
		// or the editor.
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		}
		XLIFFUnit prevTU = removeTU.previousTU;
		XLIFFUnit nextTU = removeTU.nextTU;

		if (prevTU != null) {
			prevTU.nextTU = nextTU;
		}
		if (nextTU != null) {
			nextTU.previousTU = prevTU;
		}

		// removes from project model
		currentFile.getBody().removeTransUnit(removeTU);

		// removes from memory
		List ftunits = xliff.getView().getFilteredUnits();
		if (ftunits != null) {
			ftunits.remove(removeTU);
		}
		List gunits = xliff.getView().getGluedUnits();
		if (gunits != null) {
			gunits.remove(removeTU);
		}

	}

	/**
	 * Find hidden non-translatable placeables in seg text and replace them with temporary tags.
	 * 
	 * @param seg
	 *            String
	 * @param source
	 *            boolean
	 * @return String[3] tagged text, matching text and lookup text, or null if nothing is found
	 */
	private String[] findHiddenNonTranslatables(final String seg, final boolean source) {
		// Replaces hidden non-translatable placeables in a text run with "xntrN" placeholders, or
		// returns null when they are shown or none exist or none match. Entries starting with "|"
		// are regular expressions (the rest of the string); others are literal, with word
		// boundaries when words are space-separated and the entry has at least two characters.
		// Compiled patterns are cached in Placeables.
		if (AppPreferences.showHiddenPlaceables) {
			return null;
		}

		Set set = Placeables.getPlaceablesSetHidden();
		if (set.isEmpty()) {
			return null;
		}

		String[] arr = null;
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String place = it.next().toString();
			if (place.charAt(0) != '|') {
				// A literal that does not occur at all is passed over before a pattern is built.
				int start = seg.indexOf(place);
				if (start == -1) {
					continue;
				}

				Pattern p = Placeables.getPlaceablePattern(place);
				if (p == null) {
					String sp;
					if (AppPreferences.noWordSeparatorSourceLanguage || place.length() < 2) {
						sp = "\\Q" + place + "\\E";
					} else {
						sp = "\\b\\Q" + place + "\\E\\b";
					}
					p = Pattern.compile(sp);
					Placeables.putPlaceablePattern(place, p);
				}

				Matcher m = p.matcher(seg);
				while (m.find()) {
					if (arr == null) {
						// arr is indexed by start offset and keeps the longest match starting
						// there, so a shorter match at the same offset, from this or another
						// placeable, is ignored.
						arr = new String[seg.length()];
					}
					start = m.start();
					String s = m.group();

					String as = arr[start];
					// make sure an inner part of the matched placeable doesn't
					// match
					if (as != null) {
						if (s.length() <= as.length()) {
							continue;
						}
					}
					arr[start] = s;
				}
				continue;
			}
			String place2 = place.substring(1);
			Pattern p = Placeables.getPlaceablePattern(place);
			if (p == null) {
				p = Pattern.compile(place2);
				Placeables.putPlaceablePattern(place, p);
			}

			Matcher m = p.matcher(seg);
			while (m.find()) {
				if (arr == null) {
					arr = new String[seg.length()];
				}
				int start = m.start();
				String s = m.group();

				String as = arr[start];
				// make sure an inner part of the matched placeable doesn't
				// match
				if (as != null) {
					if (s.length() <= as.length()) {
						continue;
					}
				}
				arr[start] = s;
			}
		}

		if (arr == null) {
			return null;
		}

		// for actual editing and search display
		StringBuffer sb = new StringBuffer();
		// for matching, text added if AppPreferences.matchHiddenPlaceables
		StringBuffer sb2 = new StringBuffer();
		
		// for lookup, placeables kept as text
		StringBuffer sb3 = new StringBuffer();

		// Rebuilds the run character by character; at an offset with a match, the placeholder is
		// emitted and the loop jumps past the match, so matches starting inside it are dropped.
		// Example: "Press F5 now" with placeable "F5" and stags at -1 gives "Press <xntr0/> now",
		// lookup text "Press F5 now", and matching text "Press  now" unless matchHiddenPlaceables
		// is on.
		for (int i = 0; i < arr.length; i++) {

			String string = arr[i];
			if (string == null) {
				sb.append(seg.charAt(i));
				sb2.append(seg.charAt(i));
				sb3.append(seg.charAt(i));
			} else {
				DefaultXMLElement xml = new DefaultXMLElement();
				xml.setName("ntr");
				xml.setContent(0, string);
				// Source placeholders share the stags numbering with the element placeholders and
				// are also recorded as hidden tags; target ones use ttags and go into tmap only.
				if (source) {
					stags++;

					int tagNo = stags;
					String tname = "xntr" + tagNo;
					String ntag = "<" + tname + "/>";
					sb.append(ntag);

					smap.put(tname, xml);

					String[] a = new String[2];
					a[0] = string;
					a[1] = ntag;
					hiddenNontransTags.add(a);
					if (AppPreferences.matchHiddenPlaceables) {
						sb2.append(string);
					}
					sb3.append(string);
				} else {
					ttags++;

					int tagNo = ttags;
					String tname = "xntr" + tagNo;
					String ntag = "<" + tname + "/>";
					sb.append(ntag);

					tmap.put(tname, xml);
				}
				// go to the end of the matched segment
				i = i + string.length() - 1;
			}
		}
		String[] arr2 = new String[3];
		arr2[0] = sb.toString();
		arr2[1] = sb2.toString();
		arr2[2] = sb3.toString();
		return arr2;
	}
}
