/*
 * Turns the XML under a prop element into a tree of nested maps keyed by lowercased tag name,
 * where leaves are Element objects holding text and attributes and repeated tags become lists. The
 * constructor parses once; getString, getObject, getElement, hasElement and getElements then walk
 * that tree by a path of tag names, so callers must pass the names in lowercase.
 */
package de.ralrenor.sardine.impl.handler.caldav.parse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Prop extends BaseParser {

    /**
     * Leaf node; text stays null when the tag has no text content, and attributes stays null when
     * the tag carried none.
     */
    public class Element {
        private String text;
        private Map<String, String> attributes;

        public String getAttribute(String name) {
            return attributes == null ? null : attributes.get(name);
        }
    }

    /**
     * Values can be of type {@link Map}, {@link List} or {@link Element}
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Set only when prop itself holds text or nothing at all; values then stays the empty map.
     */
    private Element element;

    public Prop(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "prop");

        Object v = parseValue(parser);
        if (v instanceof Element){
            element = (Element)v;
        } else {
            values = (HashMap<String, Object>)v;
        }

    }

    /**
     * Returns an Element for a text or empty tag, or a map of child name to value. Example:
     * <prop><displayname>Work</displayname></prop> recurses into displayname, where next() hits
     * TEXT "Work" and nextTag() lands on its end tag, so an Element with text "Work" comes back;
     * next() then reaches the prop end tag, giving {displayname=Element("Work")}. The parser is
     * left on the element's own end tag.
     */
    private Object parseValue(XmlPullParser parser) throws IOException, XmlPullParserException{
        Object result;

        int attributeCount = parser.getAttributeCount();
        Element element = new Element();
        result = element;

        if (attributeCount > 0){
            HashMap<String, String> attributes = new HashMap<>();
            for (int i = 0; i < attributeCount; i++){
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            element.attributes = attributes;
        }

        // Check if we already are at the end of the XML element
        if (parser.next() == XmlPullParser.END_TAG){
            return result; //empty
        }

        // Whitespace-only text from indentation would otherwise be read as the element's text; a
        // tag holding only whitespace reaches its end tag here and returns an empty Element.
        skipWhitespace(parser);
        // if the next value is not a TEXT type, we will follow maps...
        if (parser.getEventType() != XmlPullParser.TEXT){
            if (parser.getEventType() == XmlPullParser.END_TAG){
                //return empty Element
                return result;
            }

            HashMap<String, Object> subValues = new HashMap<String, Object>();

            while (true){
                // search until reaching the end tag of the element
                skipWhitespace(parser);

                if (parser.getEventType() == XmlPullParser.END_TAG){
                    return subValues;
                }

                String name = parser.getName().toLowerCase();
                // A second tag with the same name turns the stored value into a list holding both,
                // so three href children yield a list of three Elements.
                if (subValues.containsKey(name)){
                    Object o = subValues.get(name);
                    List<Object> values;
                    if (!(o instanceof List)){
                        values = new ArrayList<Object>();
                        values.add(o);
                        subValues.put(name, values);
                    } else {
                        values = (List<Object>)o;
                    }
                    values.add(parseValue(parser));
                } else {
                    subValues.put(name, parseValue(parser));
                }

                // The child's parseValue left the parser on the child's end tag; next() moves to
                // the following sibling, whitespace, or this element's end tag.
                if (parser.next() == XmlPullParser.END_TAG){
                    return subValues;
                }
            }
        }

        String textElement = parser.getText();

        parser.nextTag();//toss the text element
        //set the name or whatever to the text in the element
        element.text = textElement;
        return result;
    }

    public String getString(String... argNames) {
        Element element = getElement(argNames);
        return element != null ? element.text : null;

    }

    /**
     * Follows the path through nested maps and returns whatever sits at the last name, an Element
     * or a list; null comes back if a name is missing, the path ends on a map, a non-map value
     * appears before the last name, or no names are given.
     */
    public Object getObject(String... argNames) {
        if (values == null){
            return null;
        }
        Object object = null;
        Map<String, Object> currentMap = values;

        for (int i = 0; i < argNames.length; i++){
            object = currentMap.get(argNames[i]);

            if (object instanceof Map){
                currentMap = (Map)object;
            } else {
                if  (i == argNames.length-1){
                    return object;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Like getObject, but the result must be a single Element; a list at the end of the path gives
     * null.
     */
    private Element getElement(String... argNames) {

        if (values == null){
            return null;
        }
        Object object = null;
        Map<String, Object> currentMap = values;

        for (int i = 0; i < argNames.length; i++){
            object = currentMap.get(argNames[i]);

            if (object instanceof Map){
                currentMap = (Map)object;
            } else {
                if (!(object instanceof Element)){
                    return null;
                }

                if  (i == argNames.length-1){
                    return (Element)object;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    public List<Element> getElements(String... argNames) {
        ArrayList<Element> elementList = new ArrayList<>();

        collectFromMap(0, values, elementList, argNames);

        return elementList;
    }

    /**
     * Map values are descended into, a list hands the following names to collectFromList for each
     * entry, and an Element is added to the result; a missing or other value stops the walk.
     */
    private void collectFromMap(int index, Map<String, Object> currentMap, List<Element> collectedElements, String... argNames){
        if (currentMap == null){
            return;
        }

        for (int i = index; i < argNames.length; i++){
            Object object = currentMap.get(argNames[i]);
            if (object instanceof Map){
                currentMap = (Map<String, Object>)object;
            } else if (object instanceof List){
                collectFromList(i + 1, (List)object, collectedElements, argNames);
            } else {
                if (!(object instanceof Element)){
                    break;
                }

                collectedElements.add((Element)object);
            }
        }
    }

    private void collectFromList(int index, List list, List<Element> elementList, String[] argName){
        for (Object current: list){
            if (current instanceof Map){
                collectFromMap(index, (Map<String,Object>)current, elementList, argName);
            } else if (current instanceof List){
                collectFromList(index, (List<Object>)current, elementList, argName);
            } else if (current instanceof Element){
                elementList.add((Element)current);
            }
        }
    }

    public boolean hasElement(String... argNames) {
        return getElement(argNames) != null;
    }

}
