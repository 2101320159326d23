package uber.core.types;

/**
 * A tool run from the command line: it is initialized, then executed.
 */
public interface UberTool {
}
