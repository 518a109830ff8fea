package com.telletix.data;

import java.util.List;

/**
 * XML path of a result column: Entity, then NavigationProperty/Entity pairs, then Property.
 */
public class XmlPath {

	private final List<XmlPathSegment> segments;

	public XmlPath(List<XmlPathSegment> segments) {
		this.segments = segments;
	}

	public List<XmlPathSegment> getSegments() {
		return segments;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (XmlPathSegment segment : segments) {
			if (sb.length() > 0)
				sb.append('/');
			sb.append(segment.getName());
		}
		return sb.toString();
	}
}
