package vpn.control;

/**
 * Options handed to ControlUtils.copyWith. No member of it is used.
 */
public interface SessionOptions {
}
