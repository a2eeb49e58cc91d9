/*
 * Declares a class with no fields or methods.
 */
package brabenia.wherami.pathtutor;

public class PathTutor {
}
