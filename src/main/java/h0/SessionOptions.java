package h0;

/**
 * Options handed to ControlUtils.copyWith. No member of it is used.
 */
public interface SessionOptions {
}
