/*
 * Holds one export template: an options flag and the ordered list of field descriptors that lay
 * out a record.
 */
package rs.zendenix.icmynet.flow.collector.cisco;

import java.util.ArrayList;
import rs.zendenix.icmynet.flow.collector.netflow.TemplateDescriptor;

public class Template {

	private boolean options;
	
	private ArrayList<TemplateDescriptor> descriptors;
	
	public Template(boolean options) {
		this.options = options;
		this.descriptors = new ArrayList<TemplateDescriptor>();
	}

	public boolean isOptions() {
		return options;
	}

	public void setOptions(boolean options) {
		this.options = options;
	}
	
	public void addDescriptor(TemplateDescriptor field) {
		this.descriptors.add(field);
	} 
	
	public void addDescriptor(short type, int length) {
		this.descriptors.add(new TemplateDescriptor(type, length));
	}
	
	public TemplateDescriptor getDescriptor(int index) {
		return this.descriptors.get(index);
	}

	/**
	 * The count is cast to short, so it is exact only up to 32767 descriptors.
	 */
	public short getDescriptorCount() {
		return (short) this.descriptors.size();
	}
	
	/**
	 * Returns the list itself, so a caller's changes show up in the template.
	 */
	public ArrayList<TemplateDescriptor> getDescriptors() {
		return descriptors;
	}
}
