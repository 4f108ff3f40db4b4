/*
 * Builds a fixed set of named English core-vocabulary lists and offers them as buttons in a modal
 * dialog. Choosing a button hands that list to the main window. If the first language contains
 * "English", the list goes straight to the target view as one entry per line. Otherwise it goes to
 * the AI resource together with a translation prompt. The constructor fixes the language and the
 * category order. showCoreVocabularyDialog cuts long lists into numbered parts, and each button
 * carries its own text to learn.
 */
package linguist.vocabulary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import linguist.AppPreferences;
import linguist.MainView;
import linguist.ui.BreathingRippleKodoButton;

/**
 * Covers the raw Set and HashSet types used when the focus traversal keys are copied in
 * showCoreVocabularyDialog.
 */
@SuppressWarnings("unchecked")

public class Core {

	/**
	 * Read once in the constructor. It is used for the dialog title, for replacing {1}, and for
	 * the English check in learn, so a later change of first language does not reach an existing
	 * Core.
	 */
	private String language;

	// prompt instructing the model to translate the provided list
	public final static String CORE_PROMPT = "Translate the following English list of words into {1}. "
			+ "Provide only the translation - nothing else. Keep the comma separator between the "
			+ "translated {1} words. Surround the translated list of the {1} words with square brackets";

	/**
	 * The phrase variant of CORE_PROMPT: it asks for newline separators, because the phrase list
	 * is newline-separated and phrases themselves contain commas. In both prompts learn replaces
	 * every literal "words" with the category name, and leaves {1} as it is.
	 */
	public final static String CORE_PROMPT_PHRASES = "Translate the following English list of words into {1}. "
			+ "Provide only the translation - nothing else. Keep the newline separator between the "
			+ "translated {1} words. Surround the translated list of the {1} words with square brackets";

	// lists of core vocabulary

	public final String articles = "a, an, the";

	/**
	 * Sixteen comma-separated entries, so it fits on one button (the split threshold is 30). "you
	 * are" appears twice; in English mode learn keeps only one, since both copies carry the same
	 * leading space after the split.
	 */
	public final String personal_pronouns = "I am, you are, he is, she is, it is, we are, you are, they are, " +
			        "you see me, I see you, we see him, they see her, I see it, she sees us, I see you all, he sees them";

	public final String possessive_pronouns_1 = "my house, your car, his dog, her cat, its apple, our dream, their country";

	public final String possessive_pronouns_2 = "the house is mine, the car is yours, the dog is his, the cat is hers, " +
			        "the apple is its, the dream is ours, the country is theirs";

	public final String reflexive_pronouns = "myself, yourself, himself, herself, itself, ourselves, yourselves, themselves";

	public final String demonstrative_pronouns = "this boy, that girl, these people, those houses";

	public final String interrogative_relative_pronouns = "who, whom, whose, which, what, whatever, whichever, whether";

	public final String quantifiers_indefinite = "all, any, some, every, no, none, each, both, " + 
				"either, neither, several, many, much, few, more, most, another, other, others, someone, " + 
				"somebody, something, anyone, anybody, anything, everyone, everybody, everything, nobody, nothing";

	/**
	 * Sixteen entries, cardinals and ordinals together, so it gets a single button.
	 */
	public final String numbers_1 = "zero, one, two, three, four, five, six, seven, eight, nine, ten, first, second, third, fourth, fifth";

	public final String numbers_2 = "eleven, twelve, thirteen, fourteen, fifteen, sixteen, seventeen, eighteen, nineteen, twenty";

	/**
	 * "twenty" is also the last entry of numbers_2, but each list is handled on its own, so
	 * nothing is deduplicated across the two.
	 */
	public final String numbers_3 = "twenty, thirty, forty, fifty, sixty, seventy, eighty, ninety, hundred, thousand, million, billion";

	/**
	 * 47 entries, so the dialog splits it: the first button gets entries 0 to 19, and the last
	 * gets the remaining 27, titled "Perpositions 1" and "Perpositions 2".
	 */
	public final String perpositions = "about, above, across, after, against, along, among, around, at, before, " + 
		"behind, below, beneath, beside, between, beyond, by, despite, down, during, for, from, in, inside, into, " +
			"like, near, of, off, on, onto, out, outside, over, past, since, through, throughout, to, toward, under, " +
			"until, up, upon, with, within, without";

	public final String conjunctions = "and, but, or, so, because, if, when, while, although, though, unless, yet, nor, whereas";

	public final String auxiliary_modals = "am, are, be, been, being, can, could, did, do, does, done, had, has, have, " + 
			"is, may, might, must, shall, should, was, were, will, would";

	public final String action_motion_1 = "add, allow, appear, arrive, ask, become, begin, break, bring, build, buy, call, " + 
					"carry, catch, cause, change, choose, close, come, continue, create, " + 
					"cut, decide, describe, develop, die, draw, drive, " + 
					"eat, expect, " + 
					"fall, feel, find, finish, follow, " + 
					"get, give, go, grow, " + 
					"happen, hear, help, hit, hold, hope, " + 
					"include, indicate, " + 
					"join, " + 
					"keep, kill, " + 
					"lead, learn, leave, let, live, look, lose, " + 
					"make, mean, meet, move, " +
					"need, offer, open, " +
					"pass, pay, pick, play, provide, pull, push, put, " +
					"raise, reach, read, receive, remain, remember, report, require, return, run, " +
					"say, see, seek, sell, send, serve, set, show, sit, speak, spend, stand, start, stay, stop, suggest, " +
					"take, talk, teach, tell, thank, think, throw, try, turn, " + 
					"understand, use, " +
					"wait, walk, want, watch, win, write";

	public final String adjectives_quality = "able, bad, best, better, certain, clear, common, difficult, easy, free, full, " + 
						"general, good, great, hard, important, interesting, large, likely, local, long, " +
						"major, national, necessary, new, old, particular, political, possible, public, " +
						"real, recent, right, serious, significant, similar, simple, small, social, special, strong, sure, true, " +
						"whole, wrong, young";

	public final String adjectives_sensory_physical = "black, blue, bright, brown, cold, dark, deep, dry, fast, fresh, gold, green, grey, heavy, " + 
			"high, hot, light, loud, low, modern, natural, near, poor, pretty, quiet, red, rich, rough, round, sharp, short, " +
			"slow, smooth, soft, square, straight, strong, sweet, tall, thick, thin, warm, weak, wet, white, wide, yellow";

	public final String adjectives_state_of_being = "afraid, alone, angry, beautiful, boring, brave, busy, careful, cheap, " + 
			"clean, clever, dangerous, dead, dirty, expensive, famous, friendly, happy, healthy, hungry, " +
			"lucky, nice, polite, proud, rare, rude, sad, safe, sick, sorry, strange, stupid, ugly, useful, usual";

	public final String nouns_family_people = "adult, baby, boy, brother, child, citizen, community, daughter, family, father, friend, girl, " + 
			"guy, human, husband, kid, leader, man, member, mother, parent, person, people, player, president, " + 
			"sister, son, student, teacher, team, victim, wife, woman, worker";

	public final String nouns_politics_work = "agency, administration, agreement, area, authority, bank, bill, business, campaign, candidate, capital, career, " +
			"case, city, class, college, company, congress, control, country, court, crime, culture, data, " +
			"decision, democrat, department, development, director, economy, education, effort, election, employee, employer, energy, " + 
			"environment, executive, factory, federal, field, firm, fund, goal, government, health, " +
			"history, industry, information, institution, interest, investment, issue, job, law, lawyer, level, " + 
			"management, manager, market, media, military, money, nation, news, office, officer, operation, organization, " + 
			"party, plan, police, policy, power, process, product, program, project, property, " + 
			"rate, record, region, relationship, research, resource, result, role, rule, " + 
		"school, science, security, service, site, society, staff, state, strategy, system, " + 
			"tax, technology, trade, union, unit, university, value, war";

	public final String nouns_time = "afternoon, age, century, day, decade, evening, future, history, hour, minute, " +
						"moment, month, morning, night, past, period, season, second, time, today, " + 
						"tomorrow, week, year, yesterday";
					
	public final String nouns_nature_space = "air, animal, blood, body, earth, environment, fire, flower, food, forest, garden, glass, " +
								"ground, hair, hand, head, island, lake, land, light, mountain, moon, nature, " + 
								"ocean, oil, plant, rain, river, rock, sea, sky, space, star, stone, " + 
								"sun, surface, tree, water, weather, wind, world";

	public final String nouns_objects_places = "arm, bag, ball, bed, board, boat, book, bottle, box, bridge, building, " + 
			"camera, car, card, chair, church, clock, computer, corner, cup, door, edge, engine, eye, " +
			"face, film, finger, floor, foot, game, gas, gate, group, home, hospital, hotel, house, " +
			"image, instrument, item, key, kitchen, knife, language, letter, line, machine, magazine, map, " + 
			"material, memory, message, model, mouth, music, name, network, newspaper, note, " +
			"page, painting, paper, part, phone, picture, piece, plane, plant, plate, point, " + 
			"radio, road, room, seat, section, ship, shop, side, sign, skin, song, sound, sport, " +
			"station, store, street, stuff, table, television, test, thing, tool, town, train, trip, tv, unit, wall, weapon, window, word, yard";

	public final String abstract_concepts = "ability, account, action, activity, advantage, analysis, answer, approach, art, aspect, " + 
						"attention, audience, basis, behavior, belief, benefit, cause, central, challenge, chance, character, " + 
						"choice, collection, communication, comparison, concern, condition, conference, confidence, connection, " + 
						"context, copy, cost, death, debate, degree, design, detail, difference, direction, " +
						"discussion, disease, distance, dream, effect, example, experience, expert, explanation, " +
						"fact, factor, failure, fear, feeling, force, form, freedom, function, " +
						"growth, habit, health, idea, identity, impact, importance, individual, influence, insurance, " +
						"intelligence, intention, interview, knowledge, lack, loss, love, main, manner, matter, " +
						"meaning, measure, method, mind, mission, mistake, movement, nature, object, opinion, " +
						"opportunity, option, order, original, owner, pain, part, partner, passion, patience, " +
						"peace, performance, personal, physical, piece, plan, pleasure, point, position, practice, " +
						"pressure, price, private, problem, production, professional, professor, profit, proof, protection, " +
						"quality, question, range, reality, reason, relationship, religious, report, research, response, " +
						"responsibility, rest, risk, scene, score, sense, series, sex, shape, sign, " +
						"situation, skill, source, speech, spirit, stage, standard, statement, step, stock, " +
						"storage, story, structure, style, subject, success, support, task, theory, thought, " +
						"threat, total, training, truth, type, variety, version, view, vision, voice, volume, weight, wish";

	public final String adverbs_miscellaneous = "actually, again, almost, already, also, always, away, back, clearly, early, " + 
								"entirely, especially, even, ever, exactly, far, finally, forward, here, however, " +
								"instead, just, later, maybe, nearly, never, not, now, often, only, " + 
								"perhaps, particularly, previously, probably, quickly, quite, rather, really, recently, slowly, " +
								"soon, still, suddenly, then, there, together, tonight, too, usually, very, well";

	/**
	 * Separated by newlines rather than commas, because several phrases contain commas. The {1}
	 * placeholders are replaced with the language in learn. Its 33 lines produce two buttons, one
	 * with 20 phrases and one with 13.
	 */
	public final String common_phrases = "Good morning!\n" + 
					"Hello! How are you?\n" +
							"I’m fine, thank you. And you?\n" + 
								"Nice to meet you.\n" +
							"Please.\n" + 
								"Thank you.\n" +
							"You’re welcome.\n" +
								"Excuse me.\n" +
								"I’m sorry.\n" +
							"I don’t understand.\n" + 
								"Could you repeat that, please?\n" + 
									"Could you speak slowly, please?\n" +
									 "How do you say it in {1}?\n" + 
					  		"What does it mean?\n" + 
								"Can you write it down?\n" +
							"I’m learning {1}.\n" + 
							"My name is.\n" + 
								"What is your name?\n" +
							"Where are you from?\n" + 
								"I am from Poland.\n" + 
							"What do you do?\n" + 
								"I like coffee.\n" +
							"I don't like cheese.\n" + 
							"Where is the bathroom?\n" + 
								"How much is this?\n" + 
							"Can you help me?\n" + 
								"Yes, please.\n" +
							"No, thank you.\n" + 
							"I’m looking for a good restaurant.\n" +
							"Bye!\n" + 
								"See you later!\n" + 
									"Have a nice day!\n" + 
							"Good night!";

	// keeps the categories in insertion order
	private LinkedHashMap<String, String> coreMap; 

	/**
	 * The owning frame: the dialog's parent and the anchor for its position, and the route to the
	 * project, target and resource views used by learn.
	 */
	private MainView topui;

	/**
	 * Map keys become button titles and the name passed to learn. Insertion order fixes the button
	 * order in the dialog. The key "Useful Phrases" is compared by equals in the dialog, in both
	 * click listeners and nowhere else, so renaming it means changing every one of those places.
	 */
	public Core(MainView topui) {
		this.topui = topui;
		// Assumes getFirstLanguage returns non-null, since learn calls indexOf on it.
		language = this.topui.getFirstLanguage();
		coreMap = new LinkedHashMap<String, String>();

		// common
		coreMap.put("Useful Phrases", common_phrases);
		coreMap.put("Personal Pronouns", personal_pronouns);
		coreMap.put("Possessive Pronouns", possessive_pronouns_1);
		coreMap.put("Reflexive Pronouns", reflexive_pronouns);
		coreMap.put("Demonstrative Pronouns", demonstrative_pronouns);
		coreMap.put("Interrogative and Relative Pronouns", interrogative_relative_pronouns);
		coreMap.put("Quantifiers", quantifiers_indefinite);
		coreMap.put("Numbers 1 to 10", numbers_1); 
		coreMap.put("Numbers 11 to 20", numbers_2);
		coreMap.put("Numbers 20 and More", numbers_3);
		coreMap.put("Perpositions", perpositions);
		coreMap.put("Conjunctions", conjunctions);
		
		// verbs
		coreMap.put("Auxiliary Verbs", auxiliary_modals);
		coreMap.put("Action and Motion Verbs", action_motion_1); 
		
		// adj
		coreMap.put("Adjectives Quality", adjectives_quality);
		coreMap.put("Adjectives Sensory and Physical", adjectives_sensory_physical);
		coreMap.put("Adjectives State of Being", adjectives_state_of_being); 
		
		// nouns
		coreMap.put("Nouns Family and People", nouns_family_people);
		coreMap.put("Nouns Politics and Work", nouns_politics_work);
		coreMap.put("Nouns Time", nouns_time);
		coreMap.put("Nouns Nature and Space", nouns_nature_space);
		coreMap.put("Nouns Objects and Places", nouns_objects_places);
		coreMap.put("Abstract Concepts", abstract_concepts); 
		
		// extra
		coreMap.put("Adverbs and Miscellaneous", adverbs_miscellaneous);
		}

	/**
	 * Shows one button per category, or several for a long category, then blocks until the dialog
	 * is closed. A click closes the dialog and passes the button's stored text to learn; Escape
	 * closes it without learning anything.
	 */
	public void showCoreVocabularyDialog() {
		// The title text comes from the "CORE VOCABULARY" key of linguist/Bundle in the user
		// locale, followed by the language.
		final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CORE VOCABULARY") + " - " + language);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// DEFAULT_MODALITY_TYPE is application-modal, so setVisible(true) at the end does not
		// return until the dialog is disposed.
		dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		dialog.setResizable(true);

		final JPanel panel = new JPanel();
		panel.setBackground(Color.BLACK);
		panel.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		// Zero rows and one column give a single column with as many rows as there are buttons,
		// all sized equally.
		panel.setLayout(new GridLayout(0, 1, 1, 1));
		
		JScrollPane scroll = new JScrollPane(panel);
		scroll.setBorder(null);
		// Without this the wheel and the arrows scroll by only a pixel or so per step.
		scroll.getVerticalScrollBar().setUnitIncrement(10);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		// Fixes the packed dialog size whatever the number of buttons; the scroll pane takes care
		// of any overflow.
		scroll.setPreferredSize(new Dimension(400, 600));
		dialog.add(scroll);

		Set<Map.Entry<String, String>> set = coreMap.entrySet();

		// A list longer than limit + tail (30) is cut into parts of 20. The final part absorbs the
		// remainder, so no button ever holds fewer than 11 entries.
		int limit = 20;
		int tail = limit/2;
		Iterator<Map.Entry<String, String>> i = set.iterator();
		while(i.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = i.next();
			String name = (String) entry.getKey();
			String list = (String) entry.getValue();
			String[] arr = null;
			// Phrases are split on newlines. All other lists are split on commas, which leaves a
			// leading space on every element but the first; the space is trimmed below.
			if (name.equals("Useful Phrases")) {
			    arr = list.split("\n");
			} else {
			    arr = list.split(",");
			}
				
			// split the list into parts of limit entries; the last part may take up to limit+tail entries
			if (arr.length > limit) {
				// Collects the text of the current part; it is emptied each time a button is
				// created.
				StringBuffer sb = new StringBuffer();
				int k = 1; // increased every time a new word is appended
				int n = 1; // increased every time a part is used (incremented in the label)
				for (int j=0; j<arr.length; j++) {
					String string = arr[j];
					if (name.equals("Useful Phrases")) {
						// Each entry is trimmed and followed by its separator again.
						sb.append(string.trim()).append("\n");
					} else { 
						sb.append(string.trim()).append(", ");
					}
					// A part is closed after its 20th entry, but only if more than tail entries
					// remain after it; otherwise filling continues up to the last element. For 47
					// entries, j=19 closes the first part (29 < 46), j=39 does not (49 is not
					// below 46), and j=46 closes the second part with 27 entries. For 25 entries,
					// j=19 fails (29 is not below 24), so everything stays in one part.
					if (( k == limit &&
					      j+tail < (arr.length-1) ) || 
					      j == arr.length-1) {
						// drop the separator after the part's last entry
						String lst = sb.substring(0, sb.length() - (name.equals("Useful Phrases") ? 1 : 2));
						sb.setLength(0);
						String title;
						// If the whole list has 30 entries or fewer, exactly one part exists, so
						// it keeps the plain name. Otherwise each part gets its index n appended,
						// as in "Useful Phrases 1".
						if (limit+tail >= arr.length) {
							title = name;
						} else {
							title = name + " " + n;
						}
						BreathingRippleKodoButton item = new BreathingRippleKodoButton(title);
						// Keeps the preferred width and fixes each split-list button at 40 pixels
						// high.
						item.setPreferredSize(new Dimension(item.getPreferredSize().width, 40));
						// The name stays the category name without the part number, so learn and
						// the phrase check still see "Useful Phrases". The part text travels as
						// the "words" client property, which the listener reads back from the
						// event source.
						item.setName(name);
						item.putClientProperty("words", lst);
						item.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									// The dialog is closed before learn runs, so whatever learn
									// opens does not appear behind this modal dialog.
									dialog.setVisible(false);
									dialog.dispose();
									JButton item = (JButton)e.getSource();
									String list = (String)item.getClientProperty("words");
									String name = item.getName();
										// Only the phrase category is treated as sentences. This
										// picks the newline prompt and skips comma splitting in
										// learn.
										if (name.equals("Useful Phrases")) {
											learn(name, list, true);
										} else {
											learn(name, list, false);
										}
								}
							});
						item.setHorizontalAlignment(SwingConstants.LEFT);
						panel.add(item);
						// Set to 0 rather than 1 because k++ follows at once, which makes the next
						// entry count as 1 of the new part.
						k = 0;
						n++;
					}
					k++;
				}
			} else { // normal behavior, name them the way they are
				// A list of 20 or fewer entries is stored exactly as defined, untrimmed and with
				// its original separators. Its button also keeps its default height.
				BreathingRippleKodoButton item = new BreathingRippleKodoButton(name);
				item.putClientProperty("words", list);
				item.setName(name);
				item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.setVisible(false);
							dialog.dispose();
							JButton item = (JButton)e.getSource();
							String name = item.getName();
							String list = (String)item.getClientProperty("words");
							if (name.equals("Useful Phrases")) {
								learn(name, list, true);
							} else {
								learn(name, list, false);
							}
						}
					});
				item.setHorizontalAlignment(SwingConstants.LEFT);
				panel.add(item);
			}
		}
		
		// Escape closes the dialog without calling learn.
		panel.getActionMap().put("ESC", new AbstractAction("ESC") {
				public void actionPerformed(ActionEvent evt) {
					dialog.setVisible(false);
					dialog.dispose();
				}
			});

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the binding fire while any button inside the
		// panel has focus.
		panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");		
		// Enter clicks whichever direct child button has focus. It does nothing when focus is
		// elsewhere, for example on the scroll bar.
		panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
				public void actionPerformed(ActionEvent evt) {
					Component[] comps = panel.getComponents();
					for (int i = 0; i < comps.length; i++) {
						Component comp = comps[i];
						if (comp instanceof JButton && ((JButton)comp).hasFocus()) {
							((JButton)comp).doClick();
							break;
						}
					}
				}
			});
		panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");	
	
		// let the Down and Up arrows move the focus as well
		Set forwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		Set newForwardKeys = new HashSet(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		Set backwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
		Set newBackwardKeys = new HashSet(backwardKeys);
		newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		dialog.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
		dialog.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);

		// Centres the dialog on the parent using the preferred size before pack. For example, a
		// 1000x800 frame at (100,50) with a 420x640 dialog gives x = 290 + 100 = 390 and y = 80 +
		// 50 = 130.
		Dimension dlgSize = dialog.getPreferredSize();
		Dimension frmSize = topui.getSize();
		Point loc = topui.getLocation();
		dialog.setLocation((frmSize.width-dlgSize.width)/2+loc.x, (frmSize.height-dlgSize.height)/2+loc.y);
		dialog.pack();
		// Blocks here, because the dialog is modal, until a button or Escape disposes it.
		dialog.setVisible(true);

	}

	/**
	 * Stops any running test or autolearning, then dispatches the text. If the first language
	 * contains "English", no translation is needed and the text goes to the target view. Otherwise
	 * it goes to the AI resource with a prompt.
	 */
	private void learn(String name, String list, boolean sentences) {
		// In test mode the test is closed; otherwise autolearning is stopped only if it is
		// running.
		if (AppPreferences.testMode) {
			topui.getProjectView().getProject().closeTest();
		} else {
			if (topui.getProjectView().isAutolearning()) {	
				topui.getProjectView().stopAutolearning();
			}
		}

		String s;
	
		// A substring match, so any language string that contains "English" takes the direct path.
		if (language.indexOf("English") != -1) {
			if (! sentences) {
			    String[] arr = list.split(",");
			    // distinct compares the untrimmed elements, so the same word is merged only when
			    // its leading whitespace also matches. The elements are trimmed afterwards and
			    // joined with single newlines, with no separator before the first.
			    String[] uniqueArr = Arrays.stream(arr).distinct().toArray(String[]::new);
			    StringBuffer sb = new StringBuffer();
			    for (int i = 0; i < uniqueArr.length; i++) {
				String string = uniqueArr[i];
				if (i>0) {
				    sb.append('\n');
				}
				sb.append(string.trim());
			    }
			    s = sb.toString();
			} else {
			    // Phrase text is passed on unchanged, still newline-separated.
			    s = list;
			}
			s = s.replace("{1}", language);

			topui.getTargetView().learn(s);
		} else {
			String promp;
			
			if (! sentences) {
				// Every occurrence of "words" is replaced. With name "Conjunctions" the prompt
				// begins "Translate the following English list of Conjunctions into {1}" and later
				// reads "translated {1} Conjunctions".
				promp = CORE_PROMPT.replace("words", name);
			} else {
				promp = CORE_PROMPT_PHRASES.replace("words", name);
			}			
			// The placeholders in the list are filled with the language here, while the prompt
			// passed alongside still contains {1}.
			list = list.replace("{1}", language);
			topui.getResourceView().getAIResource().learn(promp, list, sentences);
 		}
	}
}
