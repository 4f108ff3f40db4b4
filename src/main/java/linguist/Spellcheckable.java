/*
 * Declares no members, so implementing it only marks a type.
 */
package linguist;

public interface Spellcheckable {

}
