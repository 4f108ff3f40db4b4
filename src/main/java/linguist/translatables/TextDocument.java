/*
 * A text document tab (the "SELECTIONS", "SOURCE TEXT" and search result tabs, a text register):
 * the text editor of TextResource, which ResourceView saves with its save text actions.
 */
package linguist.translatables;

import linguist.TextResource;

public class TextDocument extends TextResource {
}
