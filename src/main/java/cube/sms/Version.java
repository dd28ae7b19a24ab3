/*
 * Holds the library's fixed version numbers and compares a dotted version string against a given
 * major and minor pair. Only the first two parts of the string are read. Any parse failure, or a
 * string with fewer than two parts, yields false.
 */
package cube.sms;

public final class Version {

    /** Major 大版本号。 */
    public final static int Major = 1;

    /** Minor 小版号。 */
    public final static int Minor = 7;

    /** Revision 更新版本号。 */
    public final static int Revision = 7;

    /** Description 版本描述。 */
    public final static String Description = Major + "." + Minor + "." + Revision;

    /**
     * 构造函数。
     */
    private Version() {
    }

    /**
     * 验证版本是否大于等于指定版本。
     *
     * @return 如果大于等于指定版本返回 true，否则返回 false
     */
    public static boolean greaterThanEqual(String targetVersion, int major, int minor) {
        // Splits on literal dots, so "2.5" gives two parts and is checked, while "2" gives one and
        // falls through to false. Extra parts such as a revision are ignored.
        String[] array = targetVersion.split("\\.");
        if (array.length >= 2) {
            try {
                int tMajor = Integer.parseInt(array[0]);
                int tMinor = Integer.parseInt(array[1]);

                // Major numbers decide first, and minor is compared only when the majors match.
                // Against 2.0, "1.9" is false; against 1.7, "1.7" is true.
                if (tMajor != major) {
                    return tMajor > major;
                }
                return tMinor >= minor;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * 验证版本是否小于等于指定版本。
     *
     * @return 如果小于等于指定版本返回 true，否则返回 false
     */
    public static boolean lessThanEqual(String targetVersion, int major, int minor) {
        String[] array = targetVersion.split("\\.");
        if (array.length >= 2) {
            try {
                int tMajor = Integer.parseInt(array[0]);
                int tMinor = Integer.parseInt(array[1]);

                // Mirror of the check above: against 1.9, "2.0" is false because major 2 exceeds
                // 1, and against 1.8, "1.7" is true.
                if (tMajor != major) {
                    return tMajor < major;
                }
                return tMinor <= minor;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }
}
