package menu;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import Main.Phone;
import org.junit.Test;

import static org.junit.Assert.*;

public class TextBoxTest {

    @Test
    public void wrapsByCharacterBreaksAtCaretsAndScrollsWithinTheText() {
        Phone.start();
        Font font = Font.getDefaultFont();
        TextBox box = new TextBox(0);
        box.setText("一二三四五六^七", font.stringWidth("一二三"), font.getHeight() * 2, font);
        Vector lines = (Vector) Phone.get(box, "lines");
        assertEquals("[一二三, 四五六, 七]", lines.toString());
        box.scroll(true);
        assertEquals(0, box.scrollLine);
        box.scroll(false);
        box.scroll(false);
        assertEquals(1, box.scrollLine);
        box.addText("八", font.stringWidth("一二三"), font.getHeight() * 2, font);
        box.scroll(false);
        assertEquals(2, box.scrollLine);
        // The count is read through the Vector fetched earlier, so setText refills that same list
        // rather than replacing it.
        box.setText("九", 100, 100, font);
        assertEquals(1, lines.size());
    }
}
