package vpn.control

/**
 * A parsed version such as 1.2.3-beta; description is "" without a suffix.
 */
data class SemVer(val major: Int, val minor: Int, val patch: Int, val description: String)
