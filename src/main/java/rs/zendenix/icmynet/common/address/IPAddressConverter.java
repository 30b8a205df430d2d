package rs.zendenix.icmynet.common.address;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Maps every {@link IPAddress} entity attribute to a text column holding its textual form.
 */
@Converter(autoApply = true)
public class IPAddressConverter implements AttributeConverter<IPAddress, String> {

    @Override
    public String convertToDatabaseColumn(IPAddress address) {
        return address == null ? null : address.toString();
    }

    @Override
    public IPAddress convertToEntityAttribute(String text) {
        return text == null ? null : IPAddressFactory.createAddress(text);
    }
}
