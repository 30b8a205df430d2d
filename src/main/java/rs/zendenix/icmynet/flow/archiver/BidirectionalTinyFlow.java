/*
 * Holds one flow together with its first responding flow, if any, and renders them as string rows
 * whose column order comes from CFlowType.getTypesForCSVFile. toCSVRow builds one combined row,
 * the flow's columns followed by the paired flow's, with missing values as 0, two columns
 * converted from four bytes to address strings, one mapped to a protocol label and one computed as
 * a duration from the start and end times. toUnidirectionalCSVRow and toPairedUnidirectionalCSVRow
 * each give one half instead, writing every present field as its raw long value and leaving
 * missing ones null.
 */
package rs.zendenix.icmynet.flow.archiver;

import java.util.HashMap;
import java.util.Objects;

import rs.zendenix.icmynet.flow.collector.flow.BidirectionalCFlow;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class BidirectionalTinyFlow extends TinyFlow {
	/**
	 * Field map of the forward flow, keyed by the type codes that CFlowType.type() returns.
	 */
	private HashMap<Short, CFlowField> fields;
	/**
	 * pairedFlow and pairedFlowFields are set together from responding flow 0, so a non-null
	 * pairedFlow means pairedFlowFields is non-null; both stay null when there is no responding
	 * flow.
	 */
	TinyFlow pairedFlow;
	private HashMap<Short, CFlowField> pairedFlowFields;

	public BidirectionalTinyFlow(BidirectionalCFlow flow){
		super(flow);

		this.fields = flow.getFields();

		if(Objects.nonNull(flow.getRespondingFlow(0))){
			this.pairedFlow = new TinyFlow(flow.getRespondingFlow(0));
			this.pairedFlowFields = flow.getRespondingFlow(0).getFields();
		}
	}

	public String[] toCSVRow(){
		//this shall add paired fields
		CFlowType[] types = CFlowType.getTypesForCSVFile();
		// Columns 0 to n-1 hold this flow and n to 2n-1 the paired flow, where n is types.length;
		// the code reads types[0] to types[11], so n must be at least 12.
		String[] csvRow = new String[2*types.length];

		//at the beginning all are 0
		for(int j=0; j<csvRow.length; j++){
			// Pre-filling with "0" makes absent fields, and the whole second half when there is no
			// paired flow, come out as 0 rather than null.
			csvRow[j] = "0";
		}

		Long startTimeMillis = null;
		Long endTimeMillis = null;

		// Start time uses the first configured type, falling back to FIRST_SWITCHED; the value is
		// also kept for the duration column.
		CFlowField cFlowField = Objects.nonNull(fields.get(types[0].type())) ?
				fields.get(types[0].type()):
				fields.get(CFlowType.FIRST_SWITCHED.type());

		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			startTimeMillis = fieldValue;
			csvRow[0] = fieldValue.toString();
		}

		// End time falls back twice: first to LAST_SWITCHED, then to NF_F_EVENT_TIME_MSEC.
		cFlowField = Objects.nonNull(fields.get(types[1].type())) ?
				fields.get(types[1].type()):
				Objects.nonNull(fields.get(CFlowType.LAST_SWITCHED.type())) ?
				fields.get(CFlowType.LAST_SWITCHED.type()):
				fields.get(CFlowType.NF_F_EVENT_TIME_MSEC.type());

		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			endTimeMillis =fieldValue;
			csvRow[1] = fieldValue.toString();
		}

		cFlowField = fields.get(types[2].type());
		if(Objects.nonNull(cFlowField)){
			byte[] fieldValue = cFlowField.getValue();
			// Address fields must hold at least four bytes; the first four are combined into a
			// long and turned into an address string.
			long addr = BidirectionalFlow.byte4_to_long(fieldValue[0], fieldValue[1], fieldValue[2], fieldValue[3]);
			csvRow[2] = BidirectionalFlow.addressLongToString(addr);
		}

		cFlowField = fields.get(types[3].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			csvRow[3] = fieldValue.toString();
		}

		cFlowField = fields.get(types[4].type());
		if(Objects.nonNull(cFlowField)){
			byte[] fieldValue = cFlowField.getValue();
			long addr = BidirectionalFlow.byte4_to_long(fieldValue[0], fieldValue[1], fieldValue[2], fieldValue[3]);
			csvRow[4] = BidirectionalFlow.addressLongToString(addr);
		}

		cFlowField = fields.get(types[5].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			csvRow[5] = fieldValue.toString();
		}

		cFlowField = fields.get(types[6].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			// Protocol numbers 0, 1, 6 and 17 become labels and any other number writes 0; the
			// switch uses the value's intValue.
			switch (fieldValue.intValue()){
                case 0:
                    csvRow[6] = "PROTOCOL_IP";
                    break;
                case 1:
                    csvRow[6] = "PROTOCOL_ICMP";
                    break;
                case 6:
                    csvRow[6] = "PROTOCOL_TCP";
                    break;
                case 17:
                    csvRow[6] = "PROTOCOL_UDP";
                    break;
                default:
                    csvRow[6] = "0";
                    break;
            }
		}

		// Column 7 is not read from the fields: it is (end - start) / 1000.0, so start 1000 and
		// end 3500 give 2.5, and it stays 0 unless both times were found.
		if(Objects.nonNull(startTimeMillis) && Objects.nonNull(endTimeMillis)){
			double duration = (endTimeMillis-startTimeMillis)/1000.0;
			csvRow[7] = Double.toString(duration);
		}

		cFlowField = fields.get(types[8].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			csvRow[8] = fieldValue.toString();
		}

		cFlowField = fields.get(types[9].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			csvRow[9] = fieldValue.toString();
		}

		cFlowField = fields.get(types[10].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			csvRow[10] = fieldValue.toString();
		}

		cFlowField = fields.get(types[11].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			csvRow[11] = fieldValue.toString();
		}


		//paired flow
		if(Objects.nonNull(pairedFlow)){

			// The paired flow fills the same columns shifted right by types.length, with the same
			// fallbacks.
			cFlowField = Objects.nonNull(pairedFlowFields.get(types[0].type())) ?
					pairedFlowFields.get(types[0].type()):
					pairedFlowFields.get(CFlowType.FIRST_SWITCHED.type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				startTimeMillis = fieldValue;
				csvRow[types.length+0] = fieldValue.toString();
			} else {
				// Resetting to null keeps the forward flow's times from feeding the paired
				// duration when the paired flow lacks its own.
				startTimeMillis = null;
			}

			cFlowField = Objects.nonNull(pairedFlowFields.get(types[1].type())) ?
					pairedFlowFields.get(types[1].type()):
					Objects.nonNull(pairedFlowFields.get(CFlowType.LAST_SWITCHED.type())) ?
							pairedFlowFields.get(CFlowType.LAST_SWITCHED.type()):
							pairedFlowFields.get(CFlowType.NF_F_EVENT_TIME_MSEC.type());

			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				endTimeMillis = fieldValue;
				csvRow[types.length+1] = fieldValue.toString();
			} else{
				endTimeMillis = null;
			}

			cFlowField = pairedFlowFields.get(types[2].type());
			if(Objects.nonNull(cFlowField)){
				byte[] fieldValue = cFlowField.getValue();
				long addr = BidirectionalFlow.byte4_to_long(fieldValue[0], fieldValue[1], fieldValue[2], fieldValue[3]);
				csvRow[types.length+2] = BidirectionalFlow.addressLongToString(addr);
			}

			cFlowField = pairedFlowFields.get(types[3].type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				csvRow[types.length+3] = fieldValue.toString();
			}

			cFlowField = pairedFlowFields.get(types[4].type());
			if(Objects.nonNull(cFlowField)){
				byte[] fieldValue = cFlowField.getValue();
				long addr = BidirectionalFlow.byte4_to_long(fieldValue[0], fieldValue[1], fieldValue[2], fieldValue[3]);
				csvRow[types.length+4] = BidirectionalFlow.addressLongToString(addr);
			}

			cFlowField = pairedFlowFields.get(types[5].type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				csvRow[types.length+5] = fieldValue.toString();
			}

			cFlowField = pairedFlowFields.get(types[6].type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				switch (fieldValue.intValue()){
					case 0:
						csvRow[types.length+6] = "PROTOCOL_IP";
						break;
					case 1:
						csvRow[types.length+6] = "PROTOCOL_ICMP";
						break;
					case 6:
						csvRow[types.length+6] = "PROTOCOL_TCP";
						break;
					case 17:
						csvRow[types.length+6] = "PROTOCOL_UDP";
						break;
					default:
						csvRow[types.length+6] = "0";
						break;
				}
			}

			if(Objects.nonNull(startTimeMillis) && Objects.nonNull(endTimeMillis)){
				double duration = (endTimeMillis-startTimeMillis)/1000.0;
				csvRow[types.length+7] = Double.toString(duration);
			}

			cFlowField = pairedFlowFields.get(types[8].type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				csvRow[types.length+8] = fieldValue.toString();
			}

			cFlowField = pairedFlowFields.get(types[9].type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				csvRow[types.length+9] = fieldValue.toString();
			}

			cFlowField = pairedFlowFields.get(types[10].type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				csvRow[types.length+10] = fieldValue.toString();
			}

			cFlowField = pairedFlowFields.get(types[11].type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				csvRow[types.length+11] = fieldValue.toString();
			}
		}

		return csvRow;
	}
	
	/**
	 * Reads through getFields() rather than the fields map and fills slot i straight from types[i]
	 * as a raw long, with no address, protocol or duration handling; absent fields stay null.
	 */
	public String[] toUnidirectionalCSVRow(){

		CFlowType[] types = CFlowType.getTypesForCSVFile();

		String[] csvRow = new String[types.length];

		for(int i=0; i<types.length; i++) {
			CFlowField cFlowField = getFields().get(types[i].type());
			if(Objects.nonNull(cFlowField)) {
				String fieldValue = cFlowField.getValueAsLong().toString();
				csvRow[i] = fieldValue;
			}
		}
		
		return csvRow;
	}

	/**
	 * Returns all nulls when there is no paired flow. Values come from the paired flow's fields.
	 */
	public String[] toPairedUnidirectionalCSVRow(){
		CFlowType[] types = CFlowType.getTypesForCSVFile();
		String[] csvRow = new String[types.length];

		if(Objects.nonNull(pairedFlow)){
			for(int i=0; i<types.length; i++) {
				// As in toUnidirectionalCSVRow, each present field is written as its raw long
				// value with no address or protocol formatting.
				CFlowField cFlowField = pairedFlowFields.get(types[i].type());
				if(Objects.nonNull(cFlowField)) {
					String fieldValue = cFlowField.getValueAsLong().toString();
					csvRow[i] = fieldValue;
				}
			}
		}
		return csvRow;
	}

}
