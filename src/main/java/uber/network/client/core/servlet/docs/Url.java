/*
 * Environment-tagged URL value: the no-argument constructor starts both fields empty, and the
 * package-private copy constructor takes both from another Url.
 */
package uber.network.client.core.servlet.docs;

import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbElement;

@JaxbElement(name = "url")
public class Url {

  @ClassUtil.NewInstanceConstructor
  Url() {
    environment = "";
    url = "";
  }

  Url(final Url url) {
    this.environment = url.environment;
    this.url = url.url;
  }

  public String getEnvironment() {
    return environment;
  }

  public String getUrl() {
    return url;
  }

  private final String environment;
  private final String url;
}
