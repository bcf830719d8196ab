package logging

// Click-log values of the favourites tab bar (BookmarkTabFragment): the section, then the link name
// and position of each of the four tabs, in tab order.
enum class LogSection(val key: String) { sec("favtab") }

enum class FirstLinkKeys(val key: String) { link("list"), pos("0") }

enum class SecondLinkKeys(val key: String) { link("map"), pos("1") }

enum class ThirdLinkKeys(val key: String) { link("cmp"), pos("2") }

enum class FourthLinkKeys(val key: String) { link("req"), pos("3") }
