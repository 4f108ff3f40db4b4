/*
 * A resource shown as a dictionary (glossary) tab. TabView.selectGlossaryTab and the "save
 * glossary as" and "edit glossary" actions of ResourceView treat any such tab as a glossary;
 * GlossaryResource is the one kind there is.
 */
package linguist;

public class DictionaryResource extends DefaultResource {
}
