/*
 * Collects custom attribute resource ids into three fixed arrays, one for sections, one for items
 * and one for labels.
 */
package app.feature;

import com.nordetor.mjxgnyyqsb.R;

public final class AttrIds
{
	public static final int[] sectionAttrIds = {R.attr.isNull, R.attr.isSection, R.attr.badge_color};
	public static final int[] itemAttrIds = {R.attr.isFree, R.attr.propertyName};
	public static final int[] labelAttrIds = {R.attr.propertyValue, R.attr.propertyType};
}
