/*
 * Holds the context help entries that HelpSystemClient unmarshals from an XML reply, with
 * annotations that map the root element, the list and each entry's fields. The outer object
 * exposes the list together with its size and emptiness. Each entry is a read-only record whose
 * fields start at blank defaults.
 */
package uber.network.client.core.helpsystem;

import java.util.Collection;
import java.util.List;

import uber.prime.types.UberCollection;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;
import uber.prime.utils.jaxb.JaxbElementStringAnnotation;
import uber.prime.utils.jaxb.JaxbListAnnotation;

@JaxbElement (name = "contexthelpData")
public final class ContextHelpData implements UberCollection {

  // Each item in the list is read as a ContextHelp element.
  @JaxbListAnnotation (
                         compositeTypes = {
                                          @JaxbElementObjectAnnotation (type = ContextHelp.class)
                         })
  private final List<ContextHelp> contextHelp;

  @ClassUtil.NewInstanceConstructor
  public ContextHelpData () {

    contextHelp = CollectionUtil.newArrayList ("contextHelp");
  }

  // Returns the field itself rather than a copy, so additions or removals made through it change
  // what getSize and isEmpty report.
  public Collection<ContextHelp> getContextHelp () {

    return contextHelp;
  }

  @Override
  public int getSize () {

    return contextHelp.size ();
  }

  @Override
  public boolean isEmpty () {

    return contextHelp.isEmpty ();
  }

  @JaxbElement (name = "contextHelp")
  public static class ContextHelp {

    @JaxbElementStringAnnotation
    private final String desc;
    @JaxbElementStringAnnotation
    private final String duration;
    @JaxbElementStringAnnotation
    private final String editurl;
    @JaxbElementStringAnnotation
    private final String html;
    @JaxbElementStringAnnotation
    private final int id;
    @JaxbElementStringAnnotation
    private final String ref;
    @JaxbElementStringAnnotation
    private final String text;
    @JaxbElementStringAnnotation
    private final Type type;
    @JaxbElementStringAnnotation
    private final String url;

    // Every field starts as an empty string, zero or Type.Other, so an entry made by this
    // constructor holds no null.
    @ClassUtil.NewInstanceConstructor
    ContextHelp () {

      desc = "";
      duration = "";
      editurl = "";
      html = "";
      id = 0;
      ref = "";
      text = "";
      type = Type.Other;
      url = "";
    }

    public String getDesc () {

      return desc;
    }

    public String getDuration () {

      return duration;
    }

    public String getEditurl () {

      return editurl;
    }

    public String getHtml () {

      return html;
    }

    public int getId () {

      return id;
    }

    public String getRef () {

      return ref;
    }

    public String getText () {

      return text;
    }

    public Type getType () {

      return type;
    }

    public String getUrl () {

      return url;
    }

  }

  // Kinds of help entry. HelpSystemClient sends a constant's name as the type query value, so
  // renaming a constant changes the request it sends.
  public enum Type {
    Embedded,
    Other,
    Tooltip,
    Walktrhough;
  }

}
