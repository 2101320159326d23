/*
 * Builds a servlet multipart configuration from a MultipartConfig annotation, copying the
 * location, both size limits and the threshold, and creates the location directory at
 * construction.
 */
package uber.network.server.core.utils;

import javax.servlet.MultipartConfigElement;
import javax.servlet.annotation.MultipartConfig;

import uber.prime.utils.FileUtil;

/**
 * Creates the configured file location on construction, unless it is empty or
 * the root directory.
 */
class UberMultipartConfigElement extends MultipartConfigElement
{
    UberMultipartConfigElement( final MultipartConfig multipartConfig )
    {
        super(
            multipartConfig.location(),
            multipartConfig.maxFileSize(),
            multipartConfig.maxRequestSize(),
            multipartConfig.fileSizeThreshold() );

        // Skips directory creation for an empty location, which is the annotation's default, and
        // for '/'.
        if ( getLocation().isEmpty() == false && getLocation().equals( "/" ) == false )
        {
            FileUtil.mkdir( getLocation() );
        }
    }


    @Override
    public int getFileSizeThreshold()
    {
        return super.getFileSizeThreshold();
    }

    @Override
    public String getLocation()
    {
        return super.getLocation();
    }

    @Override
    public long getMaxFileSize()
    {
        return super.getMaxFileSize();
    }

    @Override
    public long getMaxRequestSize()
    {
        return super.getMaxRequestSize();
    }
}

// EOF
