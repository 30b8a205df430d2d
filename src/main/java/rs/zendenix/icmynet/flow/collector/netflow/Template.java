package rs.zendenix.icmynet.flow.collector.netflow;

import java.util.ArrayList;

/**
 * Object that describes NetFlow template
 * Information that should be saved in a template is type and length of all fields specified in template record
 * There is also information about the type of this template - is it regular NetFlow template or Options template
 *
 */
public class Template {
    /**
     * List of field descriptors specified in this template
     */
    private ArrayList<TemplateDescriptor> descriptors;

    /**
     * This field is true if this is record describes Options template, otherwise it is false
     */
    private boolean options;

    /**
     * @param isOptions should be set to true if this template is Options template and false if this is a regular template
     */
    public Template(boolean isOptions) {
        this.options = isOptions;
        this.descriptors = new ArrayList<>();
    }

    public boolean isOptions() {
        return options;
    }

    public void setOptions(boolean isOptions) {
        this.options = isOptions;
    }

    /**
     * @param descriptor field which is added to list of all template descriptors for current template
     */
    public void addDescriptor(TemplateDescriptor descriptor) {
        this.descriptors.add(descriptor);
    }

    /**
     * @param type    type of the template field descriptor - e.g. IN_PKTS
     * @param ordinal length (number of bytes) of the described field
     */
    public void addDescriptor(short type, int ordinal) {
        this.descriptors.add(new TemplateDescriptor(type, ordinal));
    }

    /**
     * @param index index of descriptor in this template
     * @return Template descriptor object with specified index
     */
    public TemplateDescriptor getDescriptor(int index) {
        return this.descriptors.get(index);
    }

    /**
     * @return returns number of template descriptors in this template
     */
    public short getDescriptorCount() {
        return (short) this.descriptors.size();
    }

    /**
     * @return list of descriptors for this template
     */
    public ArrayList<TemplateDescriptor> getDescriptors() {
        return this.descriptors;
    }
}
