/*
 * Names a district's elementary and junior high schools, each by ID.
 */
package aireport

data class SchoolDistrictContextValueObject(
    val elementarySchoolId: String?,
    val elementarySchoolName: String?,
    val juniorHighSchoolId: String?,
    val juniorHighSchoolName: String?,
)
