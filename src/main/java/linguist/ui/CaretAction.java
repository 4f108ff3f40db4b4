/*
 * Text action that moves the caret of the last focused text component one step left or right and
 * collapses any selection. The boolean given at construction chooses both the direction and the
 * action name. main builds a demo window with two fields on the event thread and installs the
 * backward variant into the shared text field action map.
 */
package linguist.ui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.ActionMap;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Moves the caret of the focused <b>JTextComponent</b> one position forward or backward.
 * If there is an active selection, the caret first jumps to the end (forward) or start
 * (backward) of the selection; if it is already there, it moves one position further.
 */
public class CaretAction extends TextAction
{
    private boolean caretForward;

    public CaretAction(boolean caretForward)
    {
        super(caretForward ? "Caret Forward" : "Caret Backward");
        this.caretForward = caretForward;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JTextComponent textComponent = getFocusedComponent();
        int start = textComponent.getSelectionStart();
        int end = textComponent.getSelectionEnd();
        int offset = textComponent.getCaretPosition();

        // Example on "hello" with 1 to 4 selected: forward with the caret at 4 moves to 5, forward
        // with the caret at 1 jumps to 4, and backward with the caret at 4 jumps to 1.
        if (start != end)
        {
            if (caretForward)
                offset = offset == end ? offset + 1 : end;
            else
                offset = offset == start ? offset - 1 : start;
        }
        else
            offset += caretForward ? 1 : -1;

        // Make sure the offset is within the Document bound

        offset = Math.max(offset, 0);
        // setCaretPosition rejects positions outside 0 to the document length, so stepping back
        // from 0 or forward from the end must be clamped; it also moves the mark, which clears the
        // selection.
        offset = Math.min(offset, textComponent.getDocument().getLength());
        textComponent.setCaretPosition(offset);
    }

    private static void createAndShowUI()
    {
        JTextField t1 = new JTextField(10);
        JTextField t2 = new JTextField(10);
        JPanel p = new JPanel();
        p.add(t1);
        p.add(t2);

        JFrame f = new JFrame("Caret Action");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.add(p);
        f.pack();
        f.setLocationByPlatform(true);
        f.setVisible(true);

        // This map comes from the look and feel and is shared by text fields, so replacing
        // "caret-backward" changes the backward caret action of every field that uses it,
        // including the two created above.
        ActionMap am = (ActionMap)UIManager.get("TextField.actionMap");
        am.put("caret-backward", new CaretAction(false));
    }

    public static void main(String[] args)
    {
        // Swing components are created and shown on the event dispatch thread.
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                createAndShowUI();
            }
        });
    }
}
