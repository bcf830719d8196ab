/*
 * Pairs each integer zoom step from 0 to 66 with a magnification factor that rises with the step,
 * and converts a progress value or a magnification back into a step. ofProgress clamps its input
 * into the range and then looks for an exact level match. ofMagnification picks the first step
 * whose factor reaches the given one.
 */
package app.endpoints

enum class ZoomLevel(val level: Int, val magnification: Double) {
    ZOOM_0(0, 1.1),
    ZOOM_1(1, 1.5),
    ZOOM_2(2, 1.9),
    ZOOM_3(3, 2.3),
    ZOOM_4(4, 2.7),
    ZOOM_5(5, 3.1),
    ZOOM_6(6, 3.5),
    ZOOM_7(7, 3.8),
    ZOOM_8(8, 4.1),
    ZOOM_9(9, 4.4),
    ZOOM_10(10, 4.74),
    ZOOM_11(11, 5.07),
    ZOOM_12(12, 5.4),
    ZOOM_13(13, 5.8),
    ZOOM_14(14, 6.2),
    ZOOM_15(15, 6.7),
    ZOOM_16(16, 6.95),
    ZOOM_17(17, 7.2),
    ZOOM_18(18, 7.5),
    ZOOM_19(19, 8.0),
    ZOOM_20(20, 8.5),
    ZOOM_21(21, 9.0),
    ZOOM_22(22, 9.33),
    ZOOM_23(23, 9.66),
    ZOOM_24(24, 10.0),
    ZOOM_25(25, 10.33),
    ZOOM_26(26, 10.66),
    ZOOM_27(27, 11.0),
    ZOOM_28(28, 11.33),
    ZOOM_29(29, 11.66),
    ZOOM_30(30, 12.0),
    ZOOM_31(31, 12.33),
    ZOOM_32(32, 12.66),
    ZOOM_33(33, 13.0),
    ZOOM_34(34, 13.4),
    ZOOM_35(35, 13.8),
    ZOOM_36(36, 14.2),
    ZOOM_37(37, 14.6),
    ZOOM_38(38, 14.9),
    ZOOM_39(39, 15.3),
    ZOOM_40(40, 15.7),
    ZOOM_41(41, 16.1),
    ZOOM_42(42, 16.4),
    ZOOM_43(43, 16.6),
    ZOOM_44(44, 16.8),
    ZOOM_45(45, 17.1),
    ZOOM_46(46, 17.4),
    ZOOM_47(47, 17.7),
    ZOOM_48(48, 18.8),
    ZOOM_49(49, 19.1),
    ZOOM_50(50, 19.4),
    ZOOM_51(51, 19.7),
    ZOOM_52(52, 20.0),
    ZOOM_53(53, 20.4),
    ZOOM_54(54, 20.8),
    ZOOM_55(55, 21.2),
    ZOOM_56(56, 21.6),
    ZOOM_57(57, 22.0),
    ZOOM_58(58, 22.4),
    ZOOM_59(59, 22.8),
    ZOOM_60(60, 23.2),
    ZOOM_61(61, 23.6),
    ZOOM_62(62, 24.0),
    ZOOM_63(63, 24.4),
    ZOOM_64(64, 24.8),
    ZOOM_65(65, 25.0),
    ZOOM_66(66, 25.51)
    ;

    companion object {
        fun ofProgress(progress: Int): ZoomLevel? {
            // For example, 80 becomes 66 and -3 becomes 0. Every level from 0 to 66 exists, so the
            // loop below always finds a match.
            val finalProgress = if (progress > ZOOM_66.level) {
                ZOOM_66.level
            } else if (progress < ZOOM_0.level) {
                ZOOM_0.level
            } else progress

            val values = values()
            for (value in values) {
                if (finalProgress == value.level) {
                    return value
                }
            }
            return null
        }

        fun ofMagnification(magnification: Double): ZoomLevel? {
            val values = values()
            for (value in values) {
                // Steps are listed in ascending magnification, so the first one at or above the
                // input is the smallest that covers it. For example, 2.0 skips ZOOM_2 (1.9) and
                // returns ZOOM_3 (2.3), and anything above 25.51 gives null.
                if (magnification <= value.magnification) {
                    return value
                }
            }
            return null
        }
    }
}
