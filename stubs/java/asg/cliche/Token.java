// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

/**
 * One word of a command line and its position among the words.
 */
public class Token {
    private final int index;
    private final String string;

    public Token(int index, String string) {
        this.index = index;
        this.string = string;
    }

    public int getIndex() {
        return index;
    }

    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
