package engine.gfx.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the entries of a resource bundle. A bundle is a folder of the JAR named as the game opens
 * it, with one numbered file an entry: {@code N.png} for an image, {@code N.txt} for numbers or
 * text. Numbers are separated by white space; text and byte rows are one a line.
 */
public class ResourceLoader {

    /** Folder of the open bundle, or {@code null} when none is open. */
    private String bundlePath;

    /** Opens a bundle; a bundle still open is closed by this. */
    public void open(String path) {
        bundlePath = path;
    }

    public void close() {
        bundlePath = null;
    }

    /** The bytes of image entry {@code index}. */
    public byte[] read(int index) {
        return readFile(index + ".png");
    }

    public Image getImage(int index) {
        byte[] data = read(index);
        return Image.createImage(data, 0, data.length);
    }

    /** The numbers of entry {@code index}, in file order. */
    public short[] getShorts(int index) {
        int[] numbers = parseNumbers(readText(index));
        short[] values = new short[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            values[i] = (short) numbers[i];
        }
        return values;
    }

    /** The lines of entry {@code index}. */
    public String[] getStrings(int index) {
        Vector lines = splitLines(readText(index));
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }

    /** The lines of entry {@code index}, each a row of numbers. */
    public byte[][] getData(int index) {
        Vector lines = splitLines(readText(index));
        byte[][] rows = new byte[lines.size()][];
        for (int row = 0; row < rows.length; row++) {
            int[] numbers = parseNumbers((String) lines.elementAt(row));
            rows[row] = new byte[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                rows[row][i] = (byte) numbers[i];
            }
        }
        return rows;
    }

    private String readText(int index) {
        try {
            return new String(readFile(index + ".txt"), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private byte[] readFile(String name) {
        String path = bundlePath + "/" + name;
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("missing resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static Vector splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
        }
        return lines;
    }

    private static int[] parseNumbers(String text) {
        Vector numbers = new Vector();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean space = i == text.length() || text.charAt(i) <= ' ';
            if (!space && start < 0) {
                start = i;
            } else if (space && start >= 0) {
                numbers.addElement(text.substring(start, i));
                start = -1;
            }
        }
        int[] values = new int[numbers.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt((String) numbers.elementAt(i));
        }
        return values;
    }
}
