/*
 * Sends and receives files over a WebRTC data channel, with JSON control messages and binary data
 * frames. Most state changes run on one single-thread io executor; the channel observer only
 * queues work there, and the main-thread handler shows toasts and runs a 60-second inactivity
 * timeout. To send, queueFiles reaches prepareFile, which copies and hashes the file, then sends
 * an offer; a peer accept starts pump, which ends with "end", and the peer's "complete" moves on
 * to the next file. To receive, an offer waits in pendingOffer until accept(uri, id); chunk then
 * writes frames to a temp file, and finish checks the SHA-256 hash before copying the file out.
 */
package com.miravel.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.webrtc.DataChannel

class RemoteFileTransfer(private val context: Context, private val channel: DataChannel) {
    /**
     * The hash is 64 lowercase hex digits of the SHA-256 of the file, and size counts its bytes.
     */
    data class Offer(val id: String, val name: String, val size: Long, val hash: String)
    /**
     * An incoming offer that has been checked and is waiting for accept(uri, id).
     */
    @Volatile
    var pendingOffer: Offer? = null
        private set
    private var outgoing: File?=null; private var outgoingOffer: Offer?=null; private var incoming: Offer?=null
    /**
     * bytes counts the payload received so far, and every frame's offset must equal it.
     */
    private var destination: Uri?=null; private var output: FileOutputStream?=null; private var temp: File?=null; private var bytes=0L
    private val io = Executors.newSingleThreadExecutor(); private val main = Handler(Looper.getMainLooper()); private var digest=MessageDigest.getInstance("SHA-256")
    /**
     * sendingId holds the outgoing offer id while sending is allowed, and clearing it stops pump;
     * pumping stops a repeated accept from starting a second pump.
     */
    private val queued = ArrayDeque<Uri>(); @Volatile private var closed=false; @Volatile private var sendingId: String? = null; private var pumping=false
    /**
     * Only 64 received messages may wait for the io thread at once; one more cancels the transfer.
     */
    private val pendingMessages = AtomicInteger(0); private val timeout = Runnable{cancel()}
    /**
     * Restarts the 60-second countdown after which the transfer is cancelled.
     */
    private fun touch(){main.removeCallbacks(timeout); if(!closed) main.postDelayed(timeout,60_000L)}
    init {
        currentTransfer = this
        channel.registerObserver(object:DataChannel.Observer{
        override fun onStateChange(){if(channel.state()==DataChannel.State.CLOSED)close()}
        override fun onBufferedAmountChange(previousAmount:Long)=Unit
        // Anything longer than the largest frame, CHUNK+20 = 16404 bytes, is dropped.
        override fun onMessage(buffer:DataChannel.Buffer){ if(closed||buffer.data.remaining()>CHUNK+20)return; val bytes=ByteArray(buffer.data.remaining()); buffer.data.get(bytes)
            // A peer cancel clears sendingId here, on the callback thread, because a running pump
            // holds the io thread and the queued message would only run after it.
            if(!buffer.binary) runCatching{JSONObject(bytes.decodeToString())}.onSuccess{if(it.optString("type")=="cancel"&&it.optString("id")==sendingId)sendingId=null}
            if(pendingMessages.incrementAndGet()>64){pendingMessages.decrementAndGet();cancel();return}; val queued={try{if(!closed){if(buffer.binary) chunk(bytes) else message(JSONObject(bytes.decodeToString()))}}catch(_:Exception){cancelInternal(true)}finally{pendingMessages.decrementAndGet()}}
            // execute throws once the executor is shut down, so the counter is rolled back.
            runCatching{io.execute(queued)}.onFailure{pendingMessages.decrementAndGet()}
        }
        })
    }
    /**
     * Every message gets "v":1; the call returns false when closed or the channel is not open.
     */
    private fun send(message:JSONObject):Boolean=!closed&&channel.state()==DataChannel.State.OPEN&&channel.send(DataChannel.Buffer(ByteBuffer.wrap(message.put("v",1).toString().toByteArray()),false))
    private fun reply(type:String,id:String)=send(JSONObject().put("type",type).put("id",id))
    /**
     * A missing or malformed id makes UUID.fromString throw, which cancels through the handler in
     * the observer.
     */
    private fun message(m:JSONObject){ require(m.optInt("v")==1); val id=UUID.fromString(m.getString("id")).toString(); when(m.optString("type")){
        "offer"->{if(pendingOffer!=null||incoming!=null||outgoing!=null){reply("cancel",id);return}; val size=m.getLong("size"); val hash=m.getString("hash"); require(size in 0..MAX_SIZE&&Regex("[a-f0-9]{64}").matches(hash)); pendingOffer=Offer(id,safeName(m.getString("name")),size,hash); touch()}
        "accept"->{ if(outgoingOffer?.id==id&&sendingId==id&&!pumping){pumping=true;pump()} }
        "cancel"->if(id==incoming?.id||id==pendingOffer?.id||id==outgoingOffer?.id)cancelInternal(false)
        "complete"->if(outgoingOffer?.id==id){cancelInternal(false,keep=true);status("파일 전송 완료");nextQueued()}
        "end"->if(incoming?.id==id)finish()
    } }
    /**
     * The id must match the current pending offer, so a stale dialog cannot accept a newer offer.
     */
    fun accept(uri:Uri,id:String)=io.execute{val offer=pendingOffer?:return@execute;if(closed||offer.id!=id)return@execute
        try{require(uri.scheme==ContentResolver.SCHEME_CONTENT);incoming=offer;pendingOffer=null;destination=uri;temp=File.createTempFile("remote-receive-",".part",context.cacheDir);output=FileOutputStream(temp!!);bytes=0;digest=MessageDigest.getInstance("SHA-256");check(reply("accept",offer.id));touch();status("파일 수신을 승인했습니다.")}catch(_:Exception){cancelInternal(true)}}
    /**
     * The limit counts queued files plus the new batch: with 15 waiting, a batch of 6 is refused
     * whole.
     */
    fun queueFiles(uris:List<Uri>){ if(closed)return; io.execute{ if(queued.size+uris.size>20){status("파일 대기열은 최대 20개입니다.");return@execute}; queued.addAll(uris); nextQueued() } }
    private fun nextQueued(){ if(!closed&&outgoing==null&&incoming==null&&pendingOffer==null&&queued.isNotEmpty()) prepareFile(queued.removeFirst()) }
    /**
     * Runs on the io thread, which calls it through nextQueued, so the next queued file waits until
     * outgoing is set.
     */
    private fun prepareFile(uri:Uri){if(closed||outgoing!=null||pendingOffer!=null||incoming!=null){status("현재 전송을 먼저 마쳐 주세요.");return}
        // The reported size is only an early check; the real limit is enforced while copying.
        try{require(uri.scheme==ContentResolver.SCHEME_CONTENT);var name="download";context.contentResolver.query(uri,arrayOf(OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE),null,null,null)?.use{c->if(c.moveToFirst()){name=c.getString(0)?:name;if(!c.isNull(1))require(c.getLong(1)<=MAX_SIZE)}}
            // The copy fixes the exact bytes that are hashed and later sent, and the hash is taken
            // in the same pass.
            val copy=File.createTempFile("remote-send-",".part",context.cacheDir);outgoing=copy;var prepared=0L;val sha=MessageDigest.getInstance("SHA-256");context.contentResolver.openInputStream(uri)!!.use{i->FileOutputStream(copy).use{o->val b=ByteArray(CHUNK);while(!closed){val n=i.read(b);if(n<0)break;prepared+=n;require(prepared<=MAX_SIZE);o.write(b,0,n);sha.update(b,0,n)}}}
            if(closed){copy.delete();return};val offer=Offer(UUID.randomUUID().toString(),safeName(name),prepared,sha.digest().joinToString(""){"%02x".format(it)});outgoingOffer=offer;sendingId=offer.id
            check(send(JSONObject().put("type","offer").put("id",offer.id).put("name",offer.name).put("size",offer.size).put("hash",offer.hash)));touch();status("PC에서 파일 수신을 승인해 주세요.")
        }catch(_:Exception){cancelInternal(true);status("파일 전송 실패 · 최대 100MiB이며 선택한 파일만 접근합니다.")}}
    /**
     * Runs on the io thread and blocks it until the whole file is sent or sending stops.
     */
    private fun pump(){val offer=outgoingOffer?:return;val file=outgoing?:return;file.inputStream().use{i->val b=ByteArray(CHUNK);val raw=UUID.fromString(offer.id);var sent=0L;while(!closed&&sendingId==offer.id){val n=i.read(b);if(n<0)break
        // Waits in 10 ms steps while more than 256 KiB (262144 bytes) is buffered in the channel.
        while(!closed&&sendingId==offer.id&&channel.bufferedAmount()>256*1024L)Thread.sleep(10);if(closed||sendingId!=offer.id)return
        // Frame: 16-byte transfer id, 4-byte offset, then the payload
        val frame=ByteBuffer.allocate(20+n).putLong(raw.mostSignificantBits).putLong(raw.leastSignificantBits).putInt(sent.toInt()).put(b,0,n);(frame as Buffer).flip()
        // With 16 KiB reads, the third frame carries offset 32768; 100 MiB still fits in an Int.
        check(channel.send(DataChannel.Buffer(frame,true)));sent+=n;touch()}}
        if(!closed&&sendingId==offer.id)reply("end",offer.id)}
    /**
     * The offset must equal bytes, so a repeated or out-of-order frame throws and cancels; frames
     * with another id are ignored.
     */
    private fun chunk(data:ByteArray){val offer=incoming?:return;require(data.size in 20..CHUNK+20);val buffer=ByteBuffer.wrap(data);val id=UUID(buffer.long,buffer.long).toString();val position=buffer.int.toLong();if(id!=offer.id)return;require(position==bytes&&bytes+buffer.remaining()<=offer.size);output!!.write(data,20,data.size-20);digest.update(data,20,data.size-20);bytes+=data.size-20;touch()}
    /**
     * Nothing reaches the destination unless the size and hash both match.
     */
    private fun finish(){val offer=incoming?:return;require(bytes==offer.size&&digest.digest().joinToString(""){"%02x".format(it)}==offer.hash);output?.close();output=null
        val target=destination?:throw IllegalStateException();context.contentResolver.openOutputStream(target,"wt")!!.use{o->temp!!.inputStream().use{i->val b=ByteArray(CHUNK);while(!closed){val n=i.read(b);if(n<0)break;o.write(b,0,n)}}}
        // destination is cleared before cancelInternal so the saved document is kept, and
        // keep=true keeps the send queue.
        if(closed){removeDestination();return};reply("complete",offer.id);destination=null;cancelInternal(false,keep=true);status("파일 해시 검증 및 저장 완료");nextQueued()}
    /**
     * Any thread may call this; clearing sendingId at once stops a running pump.
     */
    fun cancel(){ sendingId=null; runCatching{io.execute{cancelInternal(true)}} }
    private fun removeDestination(){destination?.let{runCatching{DocumentsContract.deleteDocument(context.contentResolver,it)}};destination=null}
    /**
     * The peer is told the id of the incoming offer first, then the pending one, then the outgoing
     * one.
     */
    private fun cancelInternal(notify:Boolean,keep:Boolean=false){if(!keep)queued.clear();pumping=false;val id=(incoming?.id?:pendingOffer?.id?:outgoingOffer?.id);if(notify&&id!=null)reply("cancel",id);main.removeCallbacks(timeout);sendingId=null;output?.close();output=null;temp?.delete();temp=null;outgoing?.delete();outgoing=null;outgoingOffer=null;incoming=null;pendingOffer=null;removeDestination()}
    /**
     * The cleanup is queued before shutdown, so it still runs after work that is already queued.
     */
    fun close(){if(closed)return;closed=true;sendingId=null;main.removeCallbacks(timeout);if(currentTransfer===this)currentTransfer=null;runCatching{io.execute{cancelInternal(false)};io.shutdown()};channel.unregisterObserver()}
    private fun status(value:String){main.post{Toast.makeText(context,value,Toast.LENGTH_LONG).show()}}
    /**
     * MAX_SIZE is 104857600 bytes.
     */
    companion object{private const val CHUNK=16*1024;const val MAX_SIZE=100L*1024*1024
    @Volatile private var currentTransfer:RemoteFileTransfer?=null;val current:RemoteFileTransfer? get()=currentTransfer
    /**
     * "../a/b" becomes "_a_b": slashes become "_", then the leading dots are removed.
     */
    private fun safeName(name:String)=name.replace(Regex("[\\\\/\\p{Cntrl}]"),"_").trimStart('.').take(180).ifBlank{"download"}}
}
