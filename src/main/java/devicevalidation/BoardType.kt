/*
 * Lists the supported boards with their name strings and checks whether a given string matches one
 * of them.
 */
package devicevalidation

enum class BoardType(
    private val boardName: String
) {
    APOLLO("apollo"),
    SATURN("saturn"),
    ORION("orion"),
    MARS("mars"),
    X1("x1");

    fun getBoardName() = boardName

    companion object BoardLookup {
        fun containsBoard(value: String): Boolean {
            // Comparison is exact and case-sensitive.
            return BoardType.values().firstOrNull { it.getBoardName() == value } != null
        }
    }
}
