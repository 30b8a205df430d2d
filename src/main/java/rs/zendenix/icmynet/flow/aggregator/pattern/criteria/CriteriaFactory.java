package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
* Creates Criteria object based on type and constructor value.
*/
public class CriteriaFactory {
	private static Logger logger = LogManager.getLogger(CriteriaFactory.class);	
	/**
	 * Types without an entry here make make() return null.
	 */
	private static HashMap<PatternCriteriaType, String> classNameMapping = new HashMap<PatternCriteriaType, String>();

	//
	// static initialization
	//
	static {
		classNameMapping.put(PatternCriteriaType.ADDRESS, AddressCriteria.class.getName());
		classNameMapping.put(PatternCriteriaType.AS, AsCriteria.class.getName());
		classNameMapping.put(PatternCriteriaType.EXPORTER, ExporterCriteria.class.getName());
		classNameMapping.put(PatternCriteriaType.NEXT_HOP, NextHopCriteria.class.getName());
		classNameMapping.put(PatternCriteriaType.PROTOCOL, ProtocolCriteria.class.getName());
		classNameMapping.put(PatternCriteriaType.QOS, QosCriteria.class.getName());
		classNameMapping.put(PatternCriteriaType.SERVICE, ServiceCriteria.class.getName());
	}	
	
	/**
	 * Creates and initializes proper Criteria object based on type and value.
	 * @param type Type of Criteria object to create.
	 * @param value String value to be used to initialize Criteria.
	 * @return Criteria object or null if something went wrong.
	 */	
	@SuppressWarnings("unchecked")
	public static Criteria make(PatternCriteriaType type, String value) {
		String className = classNameMapping.get(type);
		if (className==null)
			return null;
		else
			try {
				// Each class is built through its public no-arg constructor and then initialize,
				// so every mapped class needs both. The String constructors are not used here.
				Class<Criteria> clazz = (Class<Criteria>)Class.forName(className);
				Criteria criteria = clazz.newInstance();				
				criteria.initialize(value);				
				return criteria;
			} catch (IllegalArgumentException e) {
				logger.warn(e.getMessage());
			} catch (ClassNotFoundException e) {
				logger.warn("Unable to instantiate " + type + " criteria, class not found " + e.getMessage());
			} catch (InstantiationException e) {
				logger.warn("Unable to instantiate " + type + " criteria, instantiation exception " + e.getMessage());
			} catch (IllegalAccessException e) {
				logger.warn("Unable to instantiate " + type + " criteria, illegal access " + e.getMessage());
			} catch (ClassCastException e) {
				logger.warn("Unable to instantiate " + type + " criteria, class cast exception " + e.getMessage());
			}			
		return null;
	}
}
