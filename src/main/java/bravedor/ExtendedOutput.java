/*
 * Holds two string lists, one for standard output lines and one for error output lines; the
 * getters return the stored list objects themselves, not copies.
 */
package bravedor;

import java.util.LinkedList;

public class ExtendedOutput {

    private LinkedList<String> stdOut;
    private LinkedList<String> errOut;

    public ExtendedOutput(LinkedList<String> stdOut, LinkedList<String> errOut) {
        this.stdOut = stdOut;
        this.errOut = errOut;
    }

    public LinkedList<String> getStdOut() {
        return stdOut;
    }

    public LinkedList<String> getErrOut() {
        return errOut;
    }
}
