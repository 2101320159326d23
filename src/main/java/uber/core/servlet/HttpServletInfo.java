package uber.core.servlet;

import uber.prime.types.BuildNumber;

/**
 * Describes the application that a servlet belongs to.
 */
public interface HttpServletInfo {

    /**
     * Get the description of the application.
     *
     * @return the description.
     */
    String getAppDescription();

    /**
     * Get the name of the application.
     *
     * @return the name.
     */
    String getAppName();

    /**
     * Get the title of the application.
     *
     * @return the title.
     */
    String getAppTitle();

    /**
     * Get the version of the application.
     *
     * @return the version.
     */
    Version getVersion();

    /**
     * The version of an application.
     */
    interface Version {

        /**
         * Get the identifier of the application.
         *
         * @return the application identifier.
         */
        String getApplicationId();

        /**
         * Get the build date, in a form {@code DateUtil.parseDate(String)} reads (ISO 8601).
         *
         * @return the build date.
         */
        String getBuildDate();

        /**
         * Get the build number.
         *
         * @return the build number.
         */
        BuildNumber getBuildNumber();

        /**
         * Get the name of the deployment.
         *
         * @return the deployment name.
         */
        String getDeploymentName();
    }
}
