/*
 * Spring service named indicationVerbs. Its single ReportIndication method passes an indication
 * type and its two property bags unchanged to the autowired indication reporter.
 */
package com.telletix.informationservice.changebroker.subscriptionprovider;

import com.telletix.data.addons.IIndicationReporter;
import com.telletix.data.addons.PropertyBag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("indicationVerbs")
public class Verbs {

    @Autowired
    IIndicationReporter indicationReporter;

	public void ReportIndication(String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties){
		indicationReporter.reportIndication(indicationType, indicationProperties, sourceInstanceProperties);
	}
}
