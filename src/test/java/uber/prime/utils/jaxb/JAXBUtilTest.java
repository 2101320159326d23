package uber.prime.utils.jaxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import uber.prime.types.XmlContent;
import uber.prime.types.XmlContentBuilder.XElement;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.xml.XmlUnmarshallerException;

class JAXBUtilTest {

    @Test
    void marshallThenUnmarshallGivesTheObjectBack() throws Exception {
        final Calendar created = new GregorianCalendar(TimeZone.getTimeZone("GMT-06:00"));
        created.setTimeInMillis(1_700_000_000_123L);
        final Order order = new Order(created, "A-1", 3, 9_000_000_000L, true, Color.GREEN, Size.LARGE, new Owner("ann"),
                        "fragile & <heavy>", 2, new Address("Main St"), List.of(new Line("pen", 2), new Comment("gift"), new Line("ink", 1)),
                        List.of("red", "blue"), "plain");

        final XmlContent xml = JAXBUtil.marshall(order);
        assertTrue(xml.startsWith("<order "), xml.getContent());
        assertTrue(xml.getContent().contains("size=\"l\""), xml.getContent());

        final Order back = JAXBUtil.unmarshall(Order.class, xml);
        assertEquals(xml.getContent(), JAXBUtil.marshall(back).getContent());
        assertEquals(created.getTimeInMillis(), back.getCreatedAt().getTimeInMillis());
        assertEquals(9_000_000_000L, back.total);
        assertSame(Size.LARGE, back.size);
        assertEquals("ann", back.owner.name);
        assertEquals("fragile & <heavy>", back.note);
        assertEquals(2, back.priority);
        assertEquals("Main St", back.address.street);
        assertInstanceOf(Comment.class, back.items.get(1));
        assertEquals("ink", ((Line) back.items.get(2)).product);
        assertEquals(List.of("red", "blue"), back.tags);
        assertEquals("plain", back.plain);
        assertEquals(1, back.completed);
    }

    @Test
    void missingOptionalValuesTakeTheirDefaults() throws Exception {
        final Frame frame = JAXBUtil.unmarshall(Frame.class, new XmlContent("<frame xmlns:x=\"urn:x\" x:extra=\"1\">text</frame>"));
        assertEquals(7L, frame.sequence);
        assertNull(frame.session);
        assertEquals("kept", frame.blob.text);
        assertEquals("text", frame.content);

        assertEquals("<frame sequence=\"7\"/>", JAXBUtil.marshall(new Frame(new Blob(""), null, null)).getContent());
        final XmlContent xml = JAXBUtil.marshall(new Frame(new Blob("x"), new Owner("bob"), "c"));
        assertEquals("<frame sequence=\"7\" session=\"bob\">c<blob text=\"x\"/></frame>", xml.getContent());
        assertEquals("x", JAXBUtil.unmarshall(Frame.class, xml).blob.text);
    }

    @Test
    void badXmlIsRefused() {
        final String[] documents = { "<address/>", "<frame><blob", "<order-x street=\"a\"/>", "<line product=\"a\" quantity=\"many\"/>" };
        final Class<?>[] types = { Address.class, Frame.class, Address.class, Line.class };
        for (int i = 0; i < documents.length; i++) {
            final Class<?> type = types[i];
            final XmlContent content = new XmlContent(documents[i]);
            final Exception e = assertThrows(JAXBUtil.JAXBUtilsUnmarshallException.class, () -> JAXBUtil.unmarshall(type, content));
            assertInstanceOf(XmlUnmarshallerException.class, e);
        }
        assertThrows(JAXBUtil.JAXBUtilsMarshallException.class, () -> JAXBUtil.marshall(null));
        assertThrows(JAXBUtil.JAXBUtilsMarshallException.class, () -> JAXBUtil.marshall("no element"));
        assertThrows(JAXBUtil.JAXBUtilsMarshallException.class, () -> JAXBUtil.marshall(new Address(null)));
    }

    enum Color {
        RED, GREEN
    }

    enum Size implements JaxbEnum {
        SMALL("s"), LARGE("l");

        private final String value;

        Size(final String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /** A value type read back through its marked (String) constructor. */
    static final class Owner {
        private final String name;

        @ClassUtil.NewInstanceConstructor
        Owner(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    abstract static class Stamped {
        @JaxbElementAttributeAnnotation(name = "created-at")
        private final Calendar createdAt;

        Stamped(final Calendar createdAt) {
            this.createdAt = createdAt;
        }

        Calendar getCreatedAt() {
            return createdAt;
        }
    }

    @JaxbElement(name = "order")
    static final class Order extends Stamped {
        @JaxbElementAttributeAnnotation
        private final String id;
        @JaxbElementAttributeAnnotation(name = "count")
        private final int count;
        @JaxbElementAttributeAnnotation(name = "total")
        private final long total;
        @JaxbElementAttributeAnnotation(name = "paid")
        private final boolean paid;
        @JaxbElementAttributeAnnotation(name = "color")
        private final Color color;
        @JaxbElementAttributeAnnotation(name = "size")
        private final Size size;
        @JaxbElementAttributeAnnotation(name = "owner")
        private final Owner owner;
        @JaxbElementStringAnnotation(name = "note")
        private final String note;
        @JaxbElementStringAnnotation
        private final int priority;
        @JaxbElementObjectAnnotation
        private final Address address;
        @JaxbListAnnotation(compositeTypes = { @JaxbElementObjectAnnotation(type = Line.class), @JaxbElementObjectAnnotation(type = Comment.class) })
        private final List<Object> items;
        @JaxbSimpleListAnnotation(name = "tag")
        private final List<String> tags;
        private final String plain;
        private transient int completed;

        @ClassUtil.NewInstanceConstructor
        private Order() {
            this(null, "", 0, 0, false, Color.RED, Size.SMALL, null, "", 0, null, new ArrayList<>(), new ArrayList<>(), "");
        }

        Order(final Calendar createdAt, final String id, final int count, final long total, final boolean paid, final Color color, final Size size,
                        final Owner owner, final String note, final int priority, final Address address, final List<Object> items, final List<String> tags,
                        final String plain) {
            super(createdAt);
            this.id = id;
            this.count = count;
            this.total = total;
            this.paid = paid;
            this.color = color;
            this.size = size;
            this.owner = owner;
            this.note = note;
            this.priority = priority;
            this.address = address;
            this.items = items;
            this.tags = tags;
            this.plain = plain;
        }

        @ClassUtil.InvokedByReflection
        void unmarshallComplete() {
            completed++;
        }
    }

    @JaxbElement(name = "address")
    static final class Address {
        @JaxbElementAttributeAnnotation
        private final String street;

        Address(final String street) {
            this.street = street;
        }

        @ClassUtil.NewInstanceConstructor
        private Address() {
            this("");
        }
    }

    @JaxbElement(name = "line")
    static final class Line {
        @JaxbElementAttributeAnnotation
        private final String product;
        @JaxbElementAttributeAnnotation
        private final int quantity;

        Line(final String product, final int quantity) {
            this.product = product;
            this.quantity = quantity;
        }

        @ClassUtil.NewInstanceConstructor
        private Line() {
            this("", 0);
        }
    }

    @JaxbElement(name = "comment")
    static final class Comment {
        @JaxbElementContent
        private final String text;

        Comment(final String text) {
            this.text = text;
        }

        @ClassUtil.NewInstanceConstructor
        private Comment() {
            this("");
        }
    }

    /** Writes and reads its own XML. */
    @JaxbElement(name = "blob")
    static final class Blob implements JaxbUtilObject {
        private final String text;

        Blob(final String text) {
            this.text = text;
        }

        public static Blob newInstance(final Element root) {
            return new Blob(root.getAttribute("text"));
        }

        public void toXml(final XElement root) {
            root.addAttribute("text", text);
        }

        public boolean isEmpty() {
            return text.isEmpty();
        }
    }

    @JaxbElement(name = "frame")
    static final class Frame {
        @JaxbElementAttributeAnnotation(required = false, defaultValue = "7")
        private final long sequence;
        @JaxbElementAttributeAnnotation(required = false, defaultValueIsNull = true)
        private final Owner session;
        @JaxbElementContent
        private final String content;
        @JaxbElementObjectAnnotation(required = false, ignoreIfEmpty = true)
        private final Blob blob;

        Frame(final Blob blob, final Owner session, final String content) {
            this.sequence = 7;
            this.session = session;
            this.content = content;
            this.blob = blob;
        }

        @ClassUtil.NewInstanceConstructor
        private Frame() {
            this(new Blob("kept"), new Owner("ctor"), null);
        }
    }
}
