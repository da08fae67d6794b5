/*
 * Joins a JGroups cluster named PIDISPLAY in the background and logs each message other members
 * send. The constructor only starts a thread. That thread sets the IPv4 preference, builds a
 * channel with the library's default stack, registers a receiver and connects. So channel is null
 * until the thread assigns it, and it stays null if construction throws. Of the receiver
 * callbacks, only receive does anything.
 */
package com.video;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;

public class JGroupsService {

    JChannel channel;

    public JGroupsService(){

        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    System.setProperty("java.net.preferIPv4Stack", "true");
                    channel = new JChannel();
                    channel.setName("PIDISPLAY");
                    // Messages this member sends are not delivered back to its own receiver.
                    channel.setDiscardOwnMessages(true);
                    channel.setReceiver(new Receiver() {
                        @Override
                        public void receive(Message msg) {
                            Log.e("BLEEPJG"," got "+msg.getSrc().toString()+" "+msg.getObject());
                        }

                        @Override
                        public void getState(OutputStream output) throws Exception {

                        }

                        @Override
                        public void setState(InputStream input) throws Exception {

                        }

                        @Override
                        public void viewAccepted(View new_view) {

                        }

                        @Override
                        public void suspect(Address suspected_mbr) {

                        }

                        @Override
                        public void block() {

                        }

                        @Override
                        public void unblock() {

                        }
                    });
                    // Nodes that connect with the same cluster name join one group.
                    channel.connect("PIDISPLAY");
                }catch (Exception e){
                    Log.e("BLEEPJG", e.toString());
                }
            }
        });
        t.start();
    }
}
