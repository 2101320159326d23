/*
 * Rewrites absolute link targets in HTML. execute parses markup from a string or a URL with Jsoup,
 * and process walks the anchors that carry an href inside the body. filter picks which hrefs to
 * leave untouched, and processHref hands the others to the caller's Visitor, writing back any
 * non-empty replacement. The serialized document is returned, or an empty string if parsing or
 * rewriting throws.
 */
package uber.network.client.core.utils;

import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import uber.prime.logger.LoggerProvider;
import uber.prime.utils.SystemUtil;

public final class HtmlLinkRemapper extends LoggerProvider {

  @FunctionalInterface
  public interface Visitor {
    /**
     * Receives an href that passed the filter; returning null or an empty string keeps the
     * original value.
     */
    String rewrite(String href);
  }

  public HtmlLinkRemapper() {
    super(HtmlLinkRemapper.class, "html-link-remapper");
  }

  public String execute(final String htmlContent, final Visitor visitor) {
    try {
      Document document = Jsoup.parse(htmlContent);

      return process(visitor, document);
    } catch (Exception e) { // NOSONAR // makes all kinds of exceptions ok
      SystemUtil.printStackTrace(e);
    }
    return "";
  }

  /**
   * The timeout is in milliseconds and bounds fetching the page before parsing.
   */
  public String execute(final URL url, final int timeout, final Visitor visitor) {
    try {
      Document document = Jsoup.parse(url, timeout);

      return process(visitor, document);
    } catch (Exception e) { // NOSONAR // makes all kinds of exceptions ok
      SystemUtil.printStackTrace(e);
    }
    return "";
  }

  protected boolean filter(final String href) {
    if (null != href && !href.isEmpty()) {

      if (href.contains("translate.google.com")) {
        return true;
      }

      if (href.startsWith("javascript:")) {
        return true;
      }

      if (href.startsWith("http")) { // NOSONAR
        return false;
      }
      return true;
    }
    return true;
  }

  protected String process(final Visitor visitor, final Document document) {
    Elements body = document.select("body");

    Elements elements = body.select("a[href]");
    for (Element element : elements) {
      processHref(visitor, element);
    }

    if (SystemUtil.isAlwaysFalse("I don't think this does what we think it does.")) {
      Elements srcElements = body.select("src");
      for (Element element : srcElements) {
        processHref(visitor, element);
      }
    }

    if (SystemUtil.isAlwaysFalse("I don't think this does what we think it does.")) {
      Elements srcElements = body.select("link[href]");
      for (Element element : srcElements) {
        processHref(visitor, element);
      }
    }

    // Serializes the whole document, including the html, head and body elements Jsoup adds around
    // a fragment, not just the rewritten body.
    return document.toString();
  }

  protected void processHref(final Visitor visitor, final Element element) {
    String href = element.attr("href");
    if (filter(href)) {
      return;
    }
    String newHref = visitor.rewrite(href);
    if (null != newHref && !newHref.isEmpty()) {
      element.attr("href", newHref);
    }
  }

}
