/*
 * Hash-map key naming the element a counter configuration applies to. It holds a ConfigurationType
 * plus only the identity for that type: an exporter device, an exporter and interface number, or a
 * pattern, subnet, subnet-set or user id. Configuration.load builds keys from stored
 * CounterConfiguration objects, while lookups build them from bare identifiers. equals and
 * hashCode make the two forms match, and fields belonging to other types stay null.
 */
package rs.zendenix.icmynet.flow.aggregator.common;

import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.conf.ConfigurationType;
import rs.zendenix.icmynet.model.netflow.conf.CounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.EndUserCounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.ExporterCounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.InterfaceCounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.PatternCounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.SubnetCounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.SubnetSetCounterConfiguration;

public class ConfigurationKey {

	// type
	private ConfigurationType type;
	
	// elements (one at a time)
	private Device exporter;
	private Integer number; // interface
	private Long pattern;
	private Long subnet;
	private Long set;
	private Long userId;
	
	/**
	 * Casts by getType(), so the object must be the subclass matching its type. Pattern, subnet
	 * and subnet-set entities are reduced to their ids so they equal keys built from a bare id.
	 * Types not listed here set no identity field.
	 */
	public ConfigurationKey(CounterConfiguration cfg) {
		this.type = cfg.getType();
		if (type == ConfigurationType.EXPORTER) {
			this.exporter = ((ExporterCounterConfiguration)cfg).getExporter();
		} else if (type == ConfigurationType.INTERFACE) {
			this.exporter = ((InterfaceCounterConfiguration)cfg).getExporter();
			this.number = ((InterfaceCounterConfiguration)cfg).getInterface();
		} else if (type == ConfigurationType.PATTERN) {
			PatternCounterConfiguration pCfg = (PatternCounterConfiguration)cfg;
			if (pCfg.getPattern() != null) {
				this.pattern = pCfg.getPattern().getId();
			} else {
				this.pattern = null;
			}
		} else if (type == ConfigurationType.SUBNET) {
			SubnetCounterConfiguration sCfg = (SubnetCounterConfiguration)cfg;
			if (sCfg.getSubnet() != null) {
				this.subnet = sCfg.getSubnet().getId();
			} else {
				this.subnet = null;
			}
		} else if (type == ConfigurationType.SUBNET_SET) {
			SubnetSetCounterConfiguration sCfg = (SubnetSetCounterConfiguration)cfg;
			if (sCfg.getSubnetSet() != null) {
				this.set = sCfg.getSubnetSet().getId();
			} else {
				this.set = null;
			}
		} else if (type == ConfigurationType.END_USER) {
			this.userId = ((EndUserCounterConfiguration)cfg).getUserId();
		}
	}
	
	public ConfigurationKey(Device exporter) {
		this.type = ConfigurationType.EXPORTER;
		this.exporter = exporter;
	}
	
	public ConfigurationKey(Device exporter, Integer number) {
		this.type = ConfigurationType.INTERFACE;
		this.exporter = exporter;
		this.number = number;
	}
	
	/**
	 * For EXPORTER or INTERFACE the id is dropped and no identity field is set.
	 */
	public ConfigurationKey(ConfigurationType type, Long id) {
		this.type = type;
		if (type == ConfigurationType.PATTERN) {
			this.pattern = id;
		} else if (type == ConfigurationType.SUBNET) {
			this.subnet = id;
		} else if (type == ConfigurationType.SUBNET_SET) {
			this.set = id;
		} else if (type == ConfigurationType.END_USER) {
			this.userId = id;
		}
	}
	
	public ConfigurationKey(Long userId) {
		this.type = ConfigurationType.END_USER;
		this.userId = userId;
	}

	public ConfigurationType getType() {
		return type;
	}

	/**
	 * Changing any field after the key is in a HashMap changes its hash, and lookups for it will
	 * miss.
	 */
	public void setType(ConfigurationType type) {
		this.type = type;
	}

	public Device getExporter() {
		return exporter;
	}

	public void setExporter(Device exporter) {
		this.exporter = exporter;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public Long getPattern() {
		return pattern;
	}

	public void setPattern(Long pattern) {
		this.pattern = pattern;
	}

	public Long getSubnet() {
		return subnet;
	}

	public void setSubnet(Long subnet) {
		this.subnet = subnet;
	}

	public Long getSet() {
		return set;
	}

	public void setSet(Long set) {
		this.set = set;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public boolean equals(Object obj) {
		// The types must match first; then only the field or fields for that type are compared, so
		// stray values in other fields are ignored.
		if (obj instanceof ConfigurationKey) {
			ConfigurationKey other = (ConfigurationKey)obj;
			if (type != other.type) {
				return false;
			}
			if (type == ConfigurationType.EXPORTER) {
				return exporter.equals(other.exporter);
			} else if (type == ConfigurationType.INTERFACE) {
				return exporter.equals(other.exporter) && number.equals(other.number);
			} else if (type == ConfigurationType.PATTERN) {
				return (pattern == null && other.pattern == null) || pattern.equals(other.pattern);
			} else if (type == ConfigurationType.SUBNET) {
				return (subnet == null && other.subnet == null) || subnet.equals(other.subnet);
			} else if (type == ConfigurationType.SUBNET_SET) {
				return (set == null && other.set == null) || set.equals(other.set);
			} else if (type == ConfigurationType.END_USER) {
				// A null user id matches only another null user id.
				return (userId == null && other.userId == null) || (userId != null && userId.equals(other.userId));
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// XORs each non-null field's hash with the hash of the enum constant for that field's
		// slot; the key's type field itself is not mixed in. Example: an exporter key hashes to
		// exporter.hashCode() ^ EXPORTER.hashCode(). An interface key also folds in
		// number.hashCode() ^ INTERFACE.hashCode().
		int hash = 0;
		if (exporter != null) {
			hash = hash ^ exporter.hashCode() ^ ConfigurationType.EXPORTER.hashCode();
		}
		if (number != null) {
			hash = hash ^ number.hashCode() ^ ConfigurationType.INTERFACE.hashCode();
		}
		if (pattern != null) {
			hash = hash ^ pattern.hashCode() ^ ConfigurationType.PATTERN.hashCode();
		}
		if (subnet != null) {
			hash = hash ^ subnet.hashCode() ^ ConfigurationType.SUBNET.hashCode();
		}
		if (set != null) {
			hash = hash ^ set.hashCode() ^ ConfigurationType.SUBNET_SET.hashCode();
		}
		if (userId != null) {
			hash = hash ^ userId.hashCode() ^ ConfigurationType.END_USER.hashCode();
		}		
		return hash;
	}

}
