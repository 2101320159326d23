package uber.core.types;

/**
 * A tool run from the command line: it is initialized, then executed.
 */
public interface UberTool {

    /**
     * Prepare the tool.
     */
    void init();

    /**
     * Run the tool.
     *
     * @throws Exception
     *             any failure of the tool.
     */
    void execute() throws Exception;
}
