;; A LinkedBlockingQueue$0 used as a plain queue, then with Clojure fns for some of its methods.
(import '(org.micromanager.acq_engine.proxy$java.util.concurrent LinkedBlockingQueue$0)
        '(java.util.concurrent TimeUnit))

(def queue (LinkedBlockingQueue$0. 10))

;; No fn mapped: the queue's own methods
(.put queue :first)
(.offer queue :second)
(println "plain:" (.size queue) "items, took" (.take queue))

;; Each fn gets the queue first; its result is what the method returns
(def offered (atom []))
(init-proxy queue
  {"offer" (fn ([this x] (swap! offered conj x) true)
               ([this x timeout unit] (swap! offered conj [x timeout (str unit)]) true))
   "size"  (fn [this] (count @offered))})
(.offer queue :third)
(.offer queue :fourth 5 TimeUnit/SECONDS)
(println "mapped: offered" @offered "size" (.size queue) "peek" (.peek queue))

;; update-proxy merges: size is replaced, offer stays
(update-proxy queue {"size" (fn [this] 100) "peek" (fn [this] :peeked)})
(println "updated: size" (.size queue) "peek" (.peek queue))
(println "mappings:" (sort (keys (proxy-mappings queue))))
