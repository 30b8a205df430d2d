/*
 * Decodes sFlow version 5 datagrams into CFlow records and passes each one, in sample order, to
 * the storage handler given to the constructor. handlePacket first drops non-v5 datagrams and IPv6
 * agents. It then streams the sample records: it keeps flow samples, puts a format-specific
 * handler in the shared sflowHandler field, and drops samples whose interface format is not single
 * or whose input or output interface is -1. Each remaining sample becomes one CFlow built either
 * from HTTP plus extended IPv4 socket records or from the sampled raw IPv4 header. Several
 * rejection paths are tallied in SFlowStatistics.
 */
package rs.zendenix.icmynet.flow.collector.sflow;

import static rs.zendenix.icmynet.utility.server.BytesUtil.intToBytes;
import static rs.zendenix.icmynet.utility.server.BytesUtil.longToBytes;
import static rs.zendenix.icmynet.utility.server.StreamExceptionUtil.exceptionSafe;

import java.net.DatagramPacket;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.decix.jsflow.factory.SFlowHeaderFactory;
import net.decix.jsflow.header.ExtendedSocketIPv4;
import net.decix.jsflow.header.FlowRecordHeader;
import net.decix.jsflow.header.HttpRequest;
import net.decix.jsflow.header.MacHeader;
import net.decix.jsflow.header.RawPacketHeader;
import net.decix.jsflow.header.SFlowHeader;
import net.decix.util.Utility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.savarese.vserv.tcpip.IPPacket;
import org.savarese.vserv.tcpip.TCPPacket;
import org.savarese.vserv.tcpip.UDPPacket;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.CollectionHandler;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.performance.SFlowStatistics;
import rs.zendenix.icmynet.utility.server.StreamExceptionUtil;

public class SFlowHandler extends CollectionHandler {


    private static Logger logger = LogManager.getLogger(SFlowHandler.class);

    /**
     * Holds the handler for the sample now moving through the stream: the format filter assigns it
     * and every later stage reads it. This works because the list stream is sequential and each
     * sample passes all stages before the next enters, so a parallel stream would mix samples.
     * Being an instance field, it is overwritten on every handlePacket call.
     */
    private ISFlowHandler<?> sflowHandler;

    private AtomicLong counter = new AtomicLong(0L);

    public SFlowHandler(StorageHandler storage) {
        super(storage);
    }

    @Override
    public void handlePacket(DatagramPacket packet) throws Exception {
        // The first four bytes of an sFlow datagram are the big-endian version number, so 00 00 00
        // 05 means version 5; anything else is counted and ignored before parsing.
        if (!(packet.getData()[0] == 0x00 && packet.getData()[1] == 0x00 && packet.getData()[2] == 0x00 && packet.getData()[3] == 0x05)) {
            SFlowStatistics.get().incrementNotV5Version();
            return;
        }

        //Step 1: parsing
        SFlowHeader sFlowHeader = SFlowHeaderFactory.parse(packet.getData());
        // In sFlow v5 an agent address type of 2 marks an IPv6 agent; the whole datagram is
        // dropped, so none of its samples are counted as received.
        if (sFlowHeader.getIPVersionAgent() == 2) {
            SFlowStatistics.get().incrementAgentIpV6();
            return;
        }

        //step2: filtering and transformation into cflow
        sFlowHeader.getSampleDataHeaders().stream()
                .peek(sampleDataHeader -> SFlowStatistics.get().incrementSampleDataHeaderReceived())
                .filter(sampleDataHeader -> {

                    // Format 3 is the expanded flow sample and format 1 the compact flow sample;
                    // other formats, such as counter samples, are dropped without a dedicated
                    // counter, though the peek above already counted them as received.
                    boolean isExpandedFlowSample = sampleDataHeader.getSampleDataFormat() == 3;
                    boolean isCompactFlowSample = sampleDataHeader.getSampleDataFormat() == 1;



                    if (isExpandedFlowSample) {
                        sflowHandler = new SFlowExpandedHandler(sampleDataHeader);
                    } else if (isCompactFlowSample) {
                        sflowHandler = new SFlowCompactHandler(sampleDataHeader);
                        SFlowStatistics.get().incrementCompactFlowSample();
                    }
                    return isExpandedFlowSample || isCompactFlowSample;
                })
                .map(sampleHeader -> sflowHandler.getFlowSampleHeader(sampleHeader))
                .filter(flowSampleHeader -> {
                    boolean isSingleInterfaceFormat = sflowHandler.isSingleInterfaceFormat();
                    if (!isSingleInterfaceFormat) {
                        SFlowStatistics.get().incrementUnsupportedInterfaceFormat();
                    }
                    return isSingleInterfaceFormat;
                })
                .filter(flowSampleHeader -> {
                    // A value of -1 on either side drops the sample and counts it as traffic that
                    // starts or ends in the device; input 3 with output -1 is rejected, input 3
                    // with output 7 passes.
                    int inputInterfaceValue = sflowHandler.getInputInterfaceValue();
                    int outputInterfaceValue = sflowHandler.getOutputInterfaceValue();
                    boolean doesNotOriginatesOrTerminatesInDevice =
                            inputInterfaceValue != -1 && outputInterfaceValue != -1;
                    if (!doesNotOriginatesOrTerminatesInDevice) {
                        SFlowStatistics.get().incrementOriginatesOrTerminatesInTheDevice();
                    }
                    return doesNotOriginatesOrTerminatesInDevice;

                })
                .map(exceptionSafe(flowSampleHeader -> {
                            //create flow representation
                            try {
                                CFlow cFlow = new CFlow();
                                // The exporter is the UDP sender of the datagram, not the agent
                                // address inside the sFlow header.
                                cFlow.setExporterAddress(packet.getAddress().getAddress());

                                cFlow.putField(new CFlowField(CFlowType.FLOW_START_MILLIS.type(), longToBytes(System.currentTimeMillis())));
                                // Each sample is stored as one flow and one packet with the
                                // collector's current time as start; counts are not multiplied by
                                // the sampling rate, which is only recorded in SAMPLING_INTERVAL.
                                cFlow.putField(new CFlowField(CFlowType.FLOWS.type(), longToBytes(1L)));
                                cFlow.putField(new CFlowField(CFlowType.IN_PKTS.type(), longToBytes(1L)));
                                cFlow.putField(new CFlowField(CFlowType.SAMPLING_INTERVAL.type(), longToBytes(sflowHandler.getSamplingRate())));
                                cFlow.putField(new CFlowField(CFlowType.INPUT_SNMP.type(), longToBytes(sflowHandler.getInputInterfaceValue())));
                                cFlow.putField(new CFlowField(CFlowType.OUTPUT_SNMP.type(), longToBytes(sflowHandler.getOutputInterfaceValue())));

                                // Examine if it is http over tcp.
                                // Set only when both an HTTP request record and an extended IPv4
                                // socket record are present. When set, addresses, ports and bytes come from those
                                // records instead of the raw packet header.
                                boolean isHttpRequest = false;
                                HttpRequest httpRequest = null;
                                ExtendedSocketIPv4 socketIpV4 = null;
                                // If several records carry an HTTP request or a socket record, the
                                // last one of each kind wins.
                                int flowRecordsSize = sflowHandler.getFlowRecords().size();

                                for (int j = 0; j < flowRecordsSize; j++) {
                                    FlowRecordHeader header = sflowHandler.getFlowRecords().get(j);

                                    if (header.getHttpRequest() != null) {
                                        httpRequest = header.getHttpRequest();
                                    }

                                    if (header.getExtendedSocketIPv4() != null) {
                                        socketIpV4 = header.getExtendedSocketIPv4();
                                    }

                                }

                                // Both records are needed; an HTTP request without an extended
                                // IPv4 socket record falls through to the raw-header path.
                                isHttpRequest = httpRequest != null && socketIpV4 != null;

                                if (!isHttpRequest) {
                                    // Flow data format 1 is the raw packet header record, and
                                    // EtherType 0x0800 keeps only frames whose MAC header
                                    // announces IPv4.
                                    Stream<RawPacketHeader> streamRawPacketHeader = sflowHandler.getFlowRecords().stream()
                                            .filter(flowRecord -> flowRecord.getFlowDataFormat() == 1)
                                            .map(FlowRecordHeader::getRawPacketHeader)
                                            .filter(rawHeader -> rawHeader.getMacHeader().getType() == 0x0800);
                                    // With no such record, get throws NoSuchElementException,
                                    // which is rethrown unchanged below and not counted as a
                                    // parsing error.
                                    RawPacketHeader rawPacketHeader = streamRawPacketHeader.findAny().get();

                                    MacHeader macHeader = rawPacketHeader.getMacHeader();

                                    byte[] offcut = macHeader.getOffcut();

                                    IPPacket ipPacket = new IPPacket(offcut.length);
                                    ipPacket.setData(offcut);

                                    // The EtherType only reflects the MAC header, so the IP
                                    // version is checked again; an IPv6 payload is counted and
                                    // aborts this sample.
                                    if (6 == ipPacket.getIPVersion()) {
                                        SFlowStatistics.get().incrementIpV6Traffic();
                                        throw new RuntimeException("Unsupported IP protocol version in sFlow packet");
                                    }
                                    cFlow.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), ipPacket.getSourceAsInetAddress().getAddress()));
                                    cFlow.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), ipPacket.getDestinationAsInetAddress().getAddress()));

                                    // IN_BYTES takes the frame length reported by the agent, the
                                    // original frame size, not the number of bytes held in offcut.
                                    cFlow.putField(new CFlowField(CFlowType.IN_BYTES.type(), longToBytes(rawPacketHeader.getFrameLength())));

                                    cFlow.putField(new CFlowField(CFlowType.SRC_TOS.type(), intToBytes(ipPacket.getTypeOfService())));

                                    // Protocol 6 is TCP and 17 is UDP; for any other protocol both
                                    // ports stay 0 and no TCP flags are stored.
                                    int l4Protocol = ipPacket.getProtocol();
                                    int srcPort = 0;
                                    int dstPort = 0;


                                    cFlow.putField(new CFlowField(CFlowType.PROTOCOL.type(), intToBytes(l4Protocol)));

                                    if (6 == l4Protocol) {
                                        TCPPacket tcpPacket = new TCPPacket(offcut.length);
                                        tcpPacket.setData(offcut);

                                        srcPort = tcpPacket.getSourcePort();
                                        dstPort = tcpPacket.getDestinationPort();

                                        // The flags byte is read straight from offcut at the IP
                                        // header length plus the flags offset inside the TCP
                                        // header; with a 20-byte IP header the index is 20 plus
                                        // OFFSET_CONTROL.
                                        byte flags = offcut[tcpPacket.getIPHeaderByteLength() + TCPPacket.OFFSET_CONTROL];
                                        cFlow.putField(new CFlowField(CFlowType.TCP_FLAGS.type(), new byte[]{flags}));

                                    } else if (17 == l4Protocol) {
                                        UDPPacket udpPacket = new UDPPacket(offcut.length);
                                        udpPacket.setData(offcut);

                                        srcPort = udpPacket.getSourcePort();
                                        dstPort = udpPacket.getDestinationPort();
                                    }

                                    cFlow.putField(new CFlowField(CFlowType.L4_SRC_PORT.type(), intToBytes(srcPort)));
                                    cFlow.putField(new CFlowField(CFlowType.L4_DST_PORT.type(), intToBytes(dstPort)));


                                    // Format 1002 is the extended router data record; only one
                                    // match is used, and when none exists neither IPV4_NEXT_HOP
                                    // nor the flow's next hop is set.
                                    sflowHandler.getFlowRecords().stream()
                                            .filter(flowRecord -> flowRecord.getFlowDataFormat() == 1002)
                                            .map(FlowRecordHeader::getExtendedRouterData)
                                            .findAny()
                                            .ifPresent(extendedRouterData -> {
                                                byte[] nextHopBytes = Utility.longToFourBytes(extendedRouterData.getNextHop());
                                                cFlow.putField(new CFlowField(CFlowType.IPV4_NEXT_HOP.type(), nextHopBytes));
                                                cFlow.setNextHop(IPAddressFactory.createAddress(nextHopBytes));
                                            });
                                } else {
                                    // The local socket address becomes the source and the remote
                                    // one the destination, whatever the direction of the request.
                                    cFlow.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), socketIpV4.getLocalIp().getAddress()));
                                    cFlow.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), socketIpV4.getRemoteIp().getAddress()));

                                    // Bytes are request plus response, so a 300-byte request with
                                    // a 1200-byte response gives 1500.
                                    cFlow.putField(new CFlowField(CFlowType.IN_BYTES.type(), longToBytes(httpRequest.getRequestBytes() + httpRequest.getResponseBytes())));

                                    cFlow.putField(new CFlowField(CFlowType.SRC_TOS.type(), intToBytes(0)));

                                    int l4Protocol = (int) socketIpV4.getProtocol();
                                    cFlow.putField(new CFlowField(CFlowType.PROTOCOL.type(), intToBytes(l4Protocol)));

                                    int srcPort = 0;
                                    int dstPort = 0;
                                    // Ports are filled only for TCP; this path sets TOS to 0 and
                                    // never sets a next hop.
                                    if (6 == l4Protocol) {
                                        srcPort = (int) socketIpV4.getLocalPort();
                                        dstPort = (int) socketIpV4.getRemotePort();
                                    }
                                    cFlow.putField(new CFlowField(CFlowType.L4_SRC_PORT.type(), intToBytes(srcPort)));
                                    cFlow.putField(new CFlowField(CFlowType.L4_DST_PORT.type(), intToBytes(dstPort)));
                                }

                                return cFlow;
                            } catch (RuntimeException e) {
                                throw e;
                            } catch (Exception e) {
                                SFlowStatistics.get().incrementParsingError();
                                throw new RuntimeException(e);
                            }

                        }
                )
                )
                .filter(StreamExceptionUtil::success)
                .map(StreamExceptionUtil::unwrapOptional)
                .peek(cFlow -> SFlowStatistics.get().incrementCFlowCreated())
                .forEachOrdered(storage::storeFlow);
    }


}
