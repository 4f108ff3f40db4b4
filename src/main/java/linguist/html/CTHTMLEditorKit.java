package linguist.html;

import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class CTHTMLEditorKit extends HTMLEditorKit{
    /**
     * Fetches the factory to be used for building the various views that are
     * used to represent the content.
     *
     * @return the factory
     */
    @Override
    public ViewFactory getViewFactory() {
	return new SegmentFactory();
    }

    /**
     * Creates a view (CTParagraphView) from an element.
     */
    public class SegmentFactory extends HTMLEditorKit.HTMLFactory 
    {
	/**
	 * Creates a view from an element. Paragraphs, headings and DT elements
	 * get a CTParagraphView, other tags are handled by the superclass and
	 * untagged elements get a LabelView.
	 */
	@Override
        public View create(Element elem) {
	    Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
	    if (o instanceof HTML.Tag ) {
		HTML.Tag kind = (HTML.Tag) o;
		if(	kind == HTML.Tag.P ||
			kind == HTML.Tag.H1 ||
			kind == HTML.Tag.H2 ||
			kind == HTML.Tag.H3 ||
			kind == HTML.Tag.H4 ||
			kind == HTML.Tag.H5 ||
			kind == HTML.Tag.H6 ||
			kind == HTML.Tag.DT
			) {
		    return new CTParagraphView(elem);
		} else {
		    return super.create(elem);
		}
	    }
	    return new LabelView(elem);
	}
    }
}
