/*
 * Flattens a jsoup node tree into plain text. A traversal calls head on entry and tail on exit:
 * text nodes and list bullets are appended on entry, and on exit come line breaks, blank lines
 * after paragraphs and headings, and link URLs in angle brackets. The shared builder is read back
 * through toString.
 */
package com.velbevik.tools;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public final class HtmlText {

	 static final class TextVisitor implements NodeVisitor {

		private final StringBuilder builder = new StringBuilder();
		private int lineLength = 0;
		
		@Override
		public final void head(Node node, int depth) {
			String name = node.nodeName();
			
			if (node instanceof TextNode) {
				appendText( ((TextNode) node).text() );
			} else if (name.equals("li")) {
				appendText("\n * ");
			}
		}
		@Override
		public final void tail(Node node, int depth) {
			String name = node.nodeName();
			if (name.equals("br"))
				appendText("\n");
			else if (StringUtil.in(name, "p", "h1","h2","h3","h4","h5"))
				appendText("\n\n");
			else if (name.equals("a"))
				appendText(String.format(" <%s>", node.absUrl("href")));
		}
		
		/**
		 * lineLength counts characters since the last line start so output wraps near 800.
		 * Example: at 790, "hello world" splits; "hello " fits (796), but "world" would reach 801,
		 * so a newline precedes it and lineLength becomes 5.
		 */
		private void appendText(String text) {
			if (text.startsWith("\n"))
				lineLength = 0; // reset counter if starts with a newline. only from formats above, not in natural text
			if (text.equals(" ") &&
					(builder.length() == 0 || StringUtil.in(builder.substring(builder.length()-1), " ", "\n")))
				return; // don't accumulate long runs of empty spaces

			if (text.length() + lineLength > 800) { // won't fit, needs to wrap.
				String[] words = text.split("\\s+");
				for (int i = 0; i < words.length; i++) {
					String word = words[i];
					boolean last = i == words.length - 1;
					if (!last) // insert a space if not the last word
						word = word + " ";
					
					if (word.length() + lineLength > 800) {
						builder.append("\n").append(word);
						lineLength = word.length();
					} else {
						builder.append(word);
						lineLength += word.length();
					}
				}
			} else {
				builder.append(text);
				lineLength += text.length(); 
			}
		}
		@Override
		public final String toString() {
			return builder.toString();
		}
	}
}
