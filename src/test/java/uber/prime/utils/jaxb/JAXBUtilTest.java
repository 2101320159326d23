/*
 * Tests JAXBUtil's annotation-driven XML mapping. One test marshals a fully populated Order,
 * checks parts of the text, reads it back, and marshals the result again to compare. The other
 * test feeds malformed documents and unmappable objects and expects JAXBUtil's own exceptions. In
 * the nested fixture, Order inherits an annotated field from Stamped and uses attributes, string
 * elements, a nested object, a mixed-type list and a simple list. Order, Address, Line and Comment
 * each have a no-argument constructor marked ClassUtil.NewInstanceConstructor.
 */
package uber.prime.utils.jaxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import uber.prime.types.XmlContent;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.xml.XmlUnmarshallerException;

class JAXBUtilTest {

    @Test
    void marshallThenUnmarshallGivesTheObjectBack() throws Exception {
        // A non-UTC zone and a time with a 123 ms fraction check that the instant survives to the
        // millisecond; only getTimeInMillis is compared later, so the zone itself is not checked.
        final Calendar created = new GregorianCalendar(TimeZone.getTimeZone("GMT-06:00"));
        created.setTimeInMillis(1_700_000_000_123L);
        final Order order = new Order(created, "A-1", 3, 9_000_000_000L, true, Color.GREEN, Size.LARGE, new Owner("ann"),
                        "fragile & <heavy>", 2, new Address("Main St"), List.of(new Line("pen", 2), new Comment("gift"), new Line("ink", 1)),
                        List.of("red", "blue"), "plain");

        final XmlContent xml = JAXBUtil.marshall(order);
        assertTrue(xml.startsWith("<order "), xml.getContent());
        // Size is expected to be written through JaxbEnum.value(), so LARGE appears as "l" rather
        // than its constant name.
        assertTrue(xml.getContent().contains("size=\"l\""), xml.getContent());

        final Order back = JAXBUtil.unmarshall(Order.class, xml);
        // Marshalling the read-back object must give identical text, so every field that was
        // written is expected to come back unchanged; the asserts below pin the harder cases
        // individually.
        assertEquals(xml.getContent(), JAXBUtil.marshall(back).getContent());
        assertEquals(created.getTimeInMillis(), back.getCreatedAt().getTimeInMillis());
        assertEquals(9_000_000_000L, back.total);
        assertSame(Size.LARGE, back.size);
        assertEquals("ann", back.owner.name);
        assertEquals("fragile & <heavy>", back.note);
        assertEquals(2, back.priority);
        assertEquals("Main St", back.address.street);
        // The mixed list keeps its order: index 1 must come back as a Comment and index 2 as a
        // Line, each resolved through the compositeTypes entries on items.
        assertInstanceOf(Comment.class, back.items.get(1));
        assertEquals("ink", ((Line) back.items.get(2)).product);
        assertEquals(List.of("red", "blue"), back.tags);
        // plain has no annotation, and the no-argument constructor sets it to "". Reading back
        // "plain" therefore shows the test expects unannotated fields to be carried too.
        assertEquals("plain", back.plain);
        // completed is transient and starts at 0, so a value of 1 means the unmarshallComplete
        // hook ran exactly once on the new object.
        assertEquals(1, back.completed);
    }

    @Test
    void badXmlIsRefused() {
        // The four cases are an address without its street attribute, a truncated tag, an
        // unexpected root name, and a non-numeric int attribute. types supplies the target class
        // for each, index by index.
        final String[] documents = { "<address/>", "<address", "<order-x street=\"a\"/>", "<line product=\"a\" quantity=\"many\"/>" };
        final Class<?>[] types = { Address.class, Address.class, Address.class, Line.class };
        for (int i = 0; i < documents.length; i++) {
            final Class<?> type = types[i];
            final XmlContent content = new XmlContent(documents[i]);
            final Exception e = assertThrows(JAXBUtil.JAXBUtilsUnmarshallException.class, () -> JAXBUtil.unmarshall(type, content));
            // The same exception must also be an XmlUnmarshallerException, so callers catching
            // either type see these failures.
            assertInstanceOf(XmlUnmarshallerException.class, e);
        }
        // Marshalling is refused for null, for a class without JaxbElement (String), and for an
        // Address whose attribute field is null.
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

        /**
         * Owner is an attribute type, not an element; the test expects it to be rebuilt by passing
         * the attribute text to this marked String constructor and written via toString.
         */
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
        /**
         * The field lives in the abstract superclass, so the round trip checks that inherited
         * annotated fields are mapped as well.
         */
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
        /**
         * An int mapped as a string element with no explicit name; the test expects 2 to
         * round-trip.
         */
        @JaxbElementStringAnnotation
        private final int priority;
        @JaxbElementObjectAnnotation
        private final Address address;
        @JaxbListAnnotation(compositeTypes = { @JaxbElementObjectAnnotation(type = Line.class), @JaxbElementObjectAnnotation(type = Comment.class) })
        private final List<Object> items;
        @JaxbSimpleListAnnotation(name = "tag")
        private final List<String> tags;
        private final String plain;
        /**
         * transient keeps the counter out of the XML, so only the hook call changes it.
         */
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

        /**
         * The test expects JAXBUtil to call this reflectively after filling the object.
         */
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
        /**
         * The text becomes the element's body instead of an attribute or child element.
         */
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
}
