/*
 * Maps a JSON list of area comments through Gson `SerializedName` keys into a tree of three
 * classes: the list holds `CommentEntity` items, and each of those may hold a
 * `ReviewerInfoEntity`. Every field is nullable, so a key missing from the payload leaves null
 * rather than failing the parse. Most fields expose a getter behind a private setter, and the rest
 * are fully private, yet all of them take part in `equals`, `hashCode` and `toString`. Equality
 * cascades downward: the list compares its items in order, each item compares its reviewer, and
 * each reviewer compares its own fields.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

class AreaCommentListEntity {
    /**
     * Null when the payload has no "items" key, which this class treats as different from an empty
     * list.
     */
    @SerializedName("items")
    var items: List<CommentEntity>? = null
        /**
         * The private setter stops outside Kotlin code from replacing the list, while Gson still
         * fills the backing field through reflection.
         */
        private set

    /**
     * One comment in the list; its fields are read-only to outside callers and are filled only by
     * deserialization.
     */
    class CommentEntity {
        @SerializedName("score")
        var score: Float? = null
            private set

        @SerializedName("comment_id")
        var commentId: String? = null
            private set

        @SerializedName("review_category")
        private var reviewCategory: String? = null

        @SerializedName("topic_id")
        private var topicId: String? = null

        @SerializedName("topic_name")
        private var topicName: String? = null

        @SerializedName("topic_key")
        private var topicKey: String? = null

        @SerializedName("topic_perspective_id")
        private var topicPerspectiveId: String? = null

        @SerializedName("topic_perspective_key")
        private var topicPerspectiveKey: String? = null

        @SerializedName("perspective_group")
        private var perspectiveGroup: String? = null

        @SerializedName("perspective_group_label")
        private var perspectiveGroupLabel: String? = null

        @SerializedName("perspective_div")
        var perspectiveDiv: String? = null
            private set

        @SerializedName("perspective_label")
        var perspectiveLabel: String? = null
            private set

        @SerializedName("useful_count")
        var usefulCount: Int? = null
            private set

        /**
         * Private, so callers cannot read it, but two comments that differ only here are still
         * unequal.
         */
        @SerializedName("has_my_useful")
        private var hasMyUseful: Boolean? = null

        @SerializedName("posted_at")
        var postedAt: String? = null
            private set

        @SerializedName("comment")
        var comment: String? = null
            private set

        @SerializedName("is_masked_comment")
        private var isMaskedComment: Boolean? = null

        /**
         * Nested reviewer object; null when the key is absent, and then it contributes 0 to the
         * hash.
         */
        @SerializedName("reviewer_information")
        var reviewerInformation: ReviewerInfoEntity? = null
            private set

        /**
         * Reviewer details, carrying both raw codes and display labels for age range, gender and
         * family structure.
         */
        class ReviewerInfoEntity {
            @SerializedName("user_id")
            private var userId: String? = null

            @SerializedName("relation_with_building")
            private var relationWithBuilding: String? = null

            @SerializedName("relation_with_building_label")
            var relationWithBuildingLabel: String? = null
                private set

            @SerializedName("user_age_range")
            private var userAgeRange: String? = null

            @SerializedName("user_gender")
            private var userGender: String? = null

            @SerializedName("user_family_structure")
            private var userFamilyStructure: String? = null

            @SerializedName("user_age_range_label")
            var userAgeRangeLabel: String? = null
                private set

            @SerializedName("user_gender_label")
            var userGenderLabel: String? = null
                private set

            @SerializedName("user_family_structure_label")
            var userFamilyStructureLabel: String? = null
                private set

            @SerializedName("is_publish_user_age_range")
            private var isPublishUserAgeRange: Boolean? = null

            @SerializedName("is_publish_user_gender")
            private var isPublishUserGender: Boolean? = null

            @SerializedName("is_publish_user_family_structure")
            private var isPublishUserFamilyStructure: Boolean? = null

            /**
             * Compares all twelve fields, private ones included, in declaration order and stops at
             * the first mismatch.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Kotlin classes are final by default, so this check only matches another
                // `ReviewerInfoEntity` and equality stays symmetric.
                if (other !is ReviewerInfoEntity) return false

                if (userId != other.userId) return false
                if (relationWithBuilding != other.relationWithBuilding) return false
                if (relationWithBuildingLabel != other.relationWithBuildingLabel) return false
                if (userAgeRange != other.userAgeRange) return false
                if (userGender != other.userGender) return false
                if (userFamilyStructure != other.userFamilyStructure) return false
                if (userAgeRangeLabel != other.userAgeRangeLabel) return false
                if (userGenderLabel != other.userGenderLabel) return false
                if (userFamilyStructureLabel != other.userFamilyStructureLabel) return false
                if (isPublishUserAgeRange != other.isPublishUserAgeRange) return false
                if (isPublishUserGender != other.isPublishUserGender) return false
                if (isPublishUserFamilyStructure != other.isPublishUserFamilyStructure) return false

                return true
            }

            /**
             * Folds the same twelve fields that `equals` compares with a multiplier of 31, with
             * null counting as 0; if only `userId` is set with hash h, the result is h × 31^11,
             * wrapped on Int overflow. Objects that are equal therefore always hash the same.
             */
            override fun hashCode(): Int {
                var result = userId?.hashCode() ?: 0
                result = 31 * result + (relationWithBuilding?.hashCode() ?: 0)
                result = 31 * result + (relationWithBuildingLabel?.hashCode() ?: 0)
                result = 31 * result + (userAgeRange?.hashCode() ?: 0)
                result = 31 * result + (userGender?.hashCode() ?: 0)
                result = 31 * result + (userFamilyStructure?.hashCode() ?: 0)
                result = 31 * result + (userAgeRangeLabel?.hashCode() ?: 0)
                result = 31 * result + (userGenderLabel?.hashCode() ?: 0)
                result = 31 * result + (userFamilyStructureLabel?.hashCode() ?: 0)
                result = 31 * result + (isPublishUserAgeRange?.hashCode() ?: 0)
                result = 31 * result + (isPublishUserGender?.hashCode() ?: 0)
                result = 31 * result + (isPublishUserFamilyStructure?.hashCode() ?: 0)
                return result
            }

            /**
             * Prints every field, private ones included, so log output shows values that have no
             * getter.
             */
            override fun toString(): String {
                return "ReviewerInfoEntity(userId=$userId, relationWithBuilding=$relationWithBuilding" +
                    ", relationWithBuildingLabel=$relationWithBuildingLabel, userAgeRange=$userAgeRange" +
                    ", userGender=$userGender, userFamilyStructure=$userFamilyStructure" +
                    ", userAgeRangeLabel=$userAgeRangeLabel, userGenderLabel=$userGenderLabel" +
                    ", userFamilyStructureLabel=$userFamilyStructureLabel, isPublishUserAgeRange=" +
                    "$isPublishUserAgeRange, isPublishUserGender=$isPublishUserGender" +
                    ", isPublishUserFamilyStructure=$isPublishUserFamilyStructure)"
            }
        }

        /**
         * Compares all eighteen fields, private ones included; the identity shortcut above returns
         * early when both references are the same object.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CommentEntity) return false

            if (score != other.score) return false
            if (commentId != other.commentId) return false
            if (reviewCategory != other.reviewCategory) return false
            if (topicId != other.topicId) return false
            if (topicName != other.topicName) return false
            if (topicKey != other.topicKey) return false
            if (topicPerspectiveId != other.topicPerspectiveId) return false
            if (topicPerspectiveKey != other.topicPerspectiveKey) return false
            if (perspectiveGroup != other.perspectiveGroup) return false
            if (perspectiveGroupLabel != other.perspectiveGroupLabel) return false
            if (perspectiveDiv != other.perspectiveDiv) return false
            if (perspectiveLabel != other.perspectiveLabel) return false
            if (usefulCount != other.usefulCount) return false
            if (hasMyUseful != other.hasMyUseful) return false
            if (postedAt != other.postedAt) return false
            if (comment != other.comment) return false
            if (isMaskedComment != other.isMaskedComment) return false
            // Delegates to `ReviewerInfoEntity.equals`; two nulls count as equal, while null
            // against a non-null reviewer does not.
            if (reviewerInformation != other.reviewerInformation) return false

            return true
        }

        /**
         * Uses the same fold and field order as `equals`, so the hash of a comment changes
         * whenever any compared field changes, including a field nested inside its reviewer.
         */
        override fun hashCode(): Int {
            var result = score?.hashCode() ?: 0
            result = 31 * result + (commentId?.hashCode() ?: 0)
            result = 31 * result + (reviewCategory?.hashCode() ?: 0)
            result = 31 * result + (topicId?.hashCode() ?: 0)
            result = 31 * result + (topicName?.hashCode() ?: 0)
            result = 31 * result + (topicKey?.hashCode() ?: 0)
            result = 31 * result + (topicPerspectiveId?.hashCode() ?: 0)
            result = 31 * result + (topicPerspectiveKey?.hashCode() ?: 0)
            result = 31 * result + (perspectiveGroup?.hashCode() ?: 0)
            result = 31 * result + (perspectiveGroupLabel?.hashCode() ?: 0)
            result = 31 * result + (perspectiveDiv?.hashCode() ?: 0)
            result = 31 * result + (perspectiveLabel?.hashCode() ?: 0)
            // An Int hashes to its own value, so here the count is added directly; a `usefulCount`
            // of 5 adds 5 and null adds 0.
            result = 31 * result + (usefulCount ?: 0)
            result = 31 * result + (hasMyUseful?.hashCode() ?: 0)
            result = 31 * result + (postedAt?.hashCode() ?: 0)
            result = 31 * result + (comment?.hashCode() ?: 0)
            result = 31 * result + (isMaskedComment?.hashCode() ?: 0)
            result = 31 * result + (reviewerInformation?.hashCode() ?: 0)
            return result
        }

        /**
         * Nests the reviewer's own `toString` output inside this string.
         */
        override fun toString(): String {
            return "CommentEntity(score=$score, commentId=$commentId, reviewCategory=$reviewCategory" +
                ", topicId=$topicId, topicName=$topicName, topicKey=$topicKey" +
                ", topicPerspectiveId=$topicPerspectiveId, topicPerspectiveKey=$topicPerspectiveKey" +
                ", perspectiveGroup=$perspectiveGroup, perspectiveGroupLabel=$perspectiveGroupLabel" +
                ", perspectiveDiv=$perspectiveDiv, perspectiveLabel=$perspectiveLabel, usefulCount=" +
                "$usefulCount, hasMyUseful=$hasMyUseful, postedAt=$postedAt, comment=$comment" +
                ", isMaskedComment=$isMaskedComment, reviewerInformation=$reviewerInformation)"
        }
    }

    /**
     * List equality checks the size, then calls `CommentEntity.equals` on each pair in order, so
     * the same comments in a different order are unequal, and a null list differs from an empty
     * one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AreaCommentListEntity) return false

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        // A null list hashes to 0, while an empty list hashes to 1 under the `java.util.List`
        // contract, keeping the two cases apart here as well.
        return items?.hashCode() ?: 0
    }

    /**
     * The list's own `toString` expands each `CommentEntity` and its reviewer, so one call prints
     * the whole tree.
     */
    override fun toString(): String {
        return "AreaCommentListEntity(items=$items)"
    }
}
