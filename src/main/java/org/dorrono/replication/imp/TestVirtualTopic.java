/*
 * A manual JMS check of virtual-topic delivery, driven through IcalUtil's static settings. main
 * sends one text message to the topic VirtualTopic.Orders, then consumes the per-subscriber queue
 * Consumer.test.VirtualTopic.Orders, then closes the shared connection. Each method assigns
 * protocol, host, port and related fields before asking IcalUtil for a session. The destination
 * name goes into IcalUtil.topicName after the session exists. The second producer and subscriber
 * are not called from main.
 */
package org.dorrono.replication.imp;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.dorrono.replication.common.IcalUtil;

public class TestVirtualTopic {
	public static void main(String args[]) throws Exception {
		TestVirtualTopic t1 = new TestVirtualTopic();
		t1.createProducer();
		t1.createsubscriber1();
		IcalUtil.closeJMSconnection();
	}

	public void createProducer() throws JMSException {
		System.err.println("producer  called");
		IcalUtil.jmsProtocol = "tcp";
		IcalUtil.jmsHost = "localhost";
		IcalUtil.jmsPort = 61616;
		IcalUtil.op="produ";
		Session session = IcalUtil.getJMSConnection();
		// createProducer receives only the session, so the destination comes from the topicName
		// assigned just above.
		IcalUtil.topicName = "VirtualTopic.Orders";
		MessageProducer producer = IcalUtil.createProducer(session);
		TextMessage message = session.createTextMessage("hai to all");
		producer.send(message);
		// A commit on the session is what releases the send; this requires getJMSConnection to
		// return a transacted session, since JMS rejects commit on a non-transacted one.
		session.commit();
	}
	
	/**
	 * Sends straight to subscriber test's queue, bypassing the topic, so subscriber test1 never
	 * sees this message. Unlike createProducer, it closes the session and the shared connection
	 * itself.
	 */
	public void createProducer1() throws JMSException {
		System.err.println("producer 1 called");
		IcalUtil.jmsProtocol = "tcp";
		IcalUtil.jmsHost = "localhost";
		IcalUtil.jmsPort = 61616;
		IcalUtil.op="produ";
		Session session = IcalUtil.getJMSConnection();
		IcalUtil.topicName = "Consumer.test.VirtualTopic.Orders";
		Queue queue = session.createQueue(IcalUtil.topicName);
		MessageProducer producer = session.createProducer(queue);
		TextMessage message = session.createTextMessage("hai - only for test");
		producer.send(message);
		session.commit();
		session.close();
		IcalUtil.closeJMSconnection();
	}

	

	public void createsubscriber1() throws Exception {
		
		// The durable flag and subscription name are set before the session is obtained.
		IcalUtil.isDurableSubscription = true;
		IcalUtil.jmsProtocol = "tcp";
		IcalUtil.jmsHost = "localhost";
		IcalUtil.jmsPort = 61616;
		IcalUtil.subscriptionName = "test";
		Session session = IcalUtil.getJMSConnection();
		IcalUtil.topicName = "Consumer.test.VirtualTopic.Orders";
		Queue topic = session.createQueue(
				IcalUtil.topicName);
		MessageConsumer consumer = session.createConsumer(topic);
		int i=0;
		do {
			System.err.println("Inside consumer 1 - count " + (++i));
			// receive() without a timeout blocks until a message arrives and returns null only
			// once the consumer is closed, so this loop normally runs until the process is
			// stopped. Each handled message is committed, which acknowledges it in the transacted
			// session.
			Message message = consumer.receive();
			if(message != null) {
				onMessage(message);
				session.commit();
			}else {
				consumer.close();
				session.close();
				System.out.println("exiting as message is null " );
				break;
			}
		}while(true);
	}
	/**
	 * Same loop as createsubscriber1, but under subscription test1 and its queue
	 * Consumer.test1.VirtualTopic.Orders.
	 */
	public void createsubscriber2() throws Exception {
		IcalUtil.isDurableSubscription = true;
		IcalUtil.jmsProtocol = "tcp";
		IcalUtil.jmsHost = "localhost";
		IcalUtil.jmsPort = 61616;
		IcalUtil.subscriptionName = "test1";
		Session session = IcalUtil.getJMSConnection();
		IcalUtil.topicName = "Consumer.test1.VirtualTopic.Orders";
		Queue topic = session.createQueue(
				IcalUtil.topicName);
		MessageConsumer consumer = session.createConsumer(topic);
		int i=0;
		do {
			System.err.println("Inside consumer 2 count - " +(++i));
			Message message = consumer.receive();
			if(message != null) {
				onMessage(message);
				session.commit();
			}else {
				consumer.close();
				session.close();
				System.out.println("exiting as message is null " );
				break;
			}
		}while(true);
	}
	

	public void onMessage(Message message) {
		System.out.println("called1");
		// A non-text message throws ClassCastException here. A getText failure is printed, and an
		// empty line is then output.
		TextMessage txtMessage = (TextMessage) message;
		String text = "";
		try {
			text = txtMessage.getText();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		System.out.println(text);
	}
}
